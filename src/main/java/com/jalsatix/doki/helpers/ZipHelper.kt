/*
 * Builds zip archives from a directory tree in two independent ways. zipAll recurses and writes an
 * entry ending in the separator for each subdirectory, then an entry for each file, and lets IO
 * errors reach the caller. compressDirectory first gathers absolute file paths through
 * getFileList, then writes one entry per file, named relative to the source directory. It prints
 * errors instead of throwing them.
 */
package com.jalsatix.doki.helpers

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipHelper {
  companion object {
    @Throws(IOException::class)
    fun zipAll(directory: String, zipFile: String) {
      val dirObj = File(directory)
      val out = ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile)))

      // use closes the ZipOutputStream even if zipFiles throws. Closing it finishes the archive
      // and closes the wrapped file stream.
      out.use {
        zipFiles(it, dirObj, "")
      }
    }

    @Throws(IOException::class)
    private fun zipFiles(zipOut: ZipOutputStream, sourceFile: File, parentDirPath: String) {
      // If the path is not a readable directory, listFiles returns null and the !! throws
      // NullPointerException.
      for (file in sourceFile.listFiles()!!) {
        // Entries keep their path below the zipped directory, with no leading separator.
        val filePath = if (parentDirPath.isEmpty()) file.name else parentDirPath + File.separator + file.name
        if (file.isDirectory) {
          var zipEntry = ZipEntry(filePath + File.separator)
          zipEntry.time = file.lastModified()
          zipEntry.size = file.length()
          Log.i("zip", "Adding Directory: " + file.name)
          zipOut.putNextEntry(zipEntry)
          zipFiles(zipOut, file, filePath)
          continue
        } else if (file.name.contains(".zip")) {
          // Archives are skipped, including the one being written
          continue
        }
        val fis = FileInputStream(file)
        fis.use {
          val bis = BufferedInputStream(it)
          bis.use { bi ->
            Log.i("zip", "Adding file: $filePath")
            val zipEntry = ZipEntry(filePath)
            zipEntry.time = file.lastModified()
            zipEntry.size = file.length()
            zipOut.putNextEntry(zipEntry)
            // Copies the file in 2048-byte chunks until read returns -1. The entry is closed by
            // the next putNextEntry call or when the stream is closed.
            val bytesIn = ByteArray(2048)
            var read = 0
            read = bi.read(bytesIn)
            while (read != -1) {
              zipOut.write(bytesIn, 0, read)
              read = bi.read(bytesIn)
            }
          }
        }
      }
    }

    fun compressDirectory(dir: String, zipFile: String) {
      val dirObj = File(dir)
      val fileList = getFileList(dirObj)
      try {
        FileOutputStream(zipFile).use { out ->
          ZipOutputStream(out).use { zipOutputStream ->
            for (filePath in fileList) {
              println("Compressing: $filePath")
              // Creates a zip entry.
              val name = filePath.substring(dirObj.absolutePath.length + 1, filePath.length)
              val zipEntry = ZipEntry(name)
              zipOutputStream.putNextEntry(zipEntry)

              // Read file content and write to zip output stream.
              try {
                // If a file fails to open or read, the error is printed and the loop moves on to
                // the next path. closeEntry runs only after a complete copy.
                FileInputStream(filePath).use { input ->
                  val buffer = ByteArray(1024)
                  var len: Int
                  len = input.read(buffer)
                  while (len > 0) {
                    zipOutputStream.write(buffer, 0, len)
                    len = input.read(buffer)
                  }
                  zipOutputStream.closeEntry()
                }
              } catch (ignore: Exception) {
                ignore.printStackTrace()
              }
            }
          }
        }
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }

    private fun getFileList(directory: File): List<String> {
      val fileList: MutableList<String> =
        ArrayList()
      val files = directory.listFiles()
      // A missing, unreadable or empty directory adds nothing. Directories get no entries of their
      // own, so empty subdirectories do not appear in the archive.
      if (files != null && files.size > 0) {
        for (file in files) {
          if (file.isFile) {
            fileList.add(file.absolutePath)
          } else {
            fileList.addAll(getFileList(file))
          }
        }
      }
      return fileList
    }
  }
}
