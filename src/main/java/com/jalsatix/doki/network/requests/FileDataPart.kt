package com.jalsatix.doki.network.requests

/**
 * One file part of a multipart body: its file name, bytes and content type.
 */
class FileDataPart(val fileName: String, val content: ByteArray, val type: String)
