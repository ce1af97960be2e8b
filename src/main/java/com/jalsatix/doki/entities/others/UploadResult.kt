/*
 * Holds two counts from an upload, sent and not sent, with no range checks.
 */
package com.jalsatix.doki.entities.others

class UploadResult(val sent: Int, val notSent: Int)
