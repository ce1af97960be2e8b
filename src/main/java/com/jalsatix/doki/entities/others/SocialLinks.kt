/*
 * Immutable holder for three optional social account ids, each of which may be null.
 */
package com.jalsatix.doki.entities.others

class SocialLinks(val googleId: String?, val vkontakteId: String?, val facebookId: String?)
