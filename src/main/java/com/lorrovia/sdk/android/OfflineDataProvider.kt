/*
 * Stores and loads text files by name in the app's private files directory. Failures come back as
 * null or false instead of exceptions. Every method resolves the name through getFile, so the same
 * name refers to the same file in read, create, isFilePresent, deleteFile and updateFile.
 */
package com.lorrovia.sdk.android

import android.content.Context

import com.lorrovia.sdk.android.common.logD

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader

class OfflineDataProvider(private val context: Context) {

    /**
     * The path is filesDir, a separator, then the name, so "data.json" becomes filesDir/data.json.
     */
    private fun getFile(fileName: String): File {
        return File(
            context.filesDir.toString() + File.separator
                .plus(fileName)
        )
    }

    /**
     * For reading data from json file.
     */
    fun read(fileName: String): String? {

        var inputStream: FileInputStream? = null
        var inputStreamReader: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null

        try {
            inputStream = FileInputStream(getFile(fileName))
            inputStreamReader = InputStreamReader(inputStream)
            bufferedReader = BufferedReader(inputStreamReader)
            val sb = StringBuilder()
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                sb.append(line)
            }
            return sb.toString()
        } catch (e: FileNotFoundException) {
            // A missing file gives null, the same as any other read error, so callers can't tell
            // the two apart.
            return null
        } catch (e: IOException) {
            return null
        } finally {
            inputStream?.close()
            inputStreamReader?.close()
            bufferedReader?.close()
        }
    }

    /**
     * For writing data into json file.
     */
    fun create(fileName: String, jsonString: String?): Boolean {
        var fos: FileOutputStream? = null
        try {
            // Opening the stream creates the file or truncates an existing one. With a null
            // jsonString the file is left empty and true is still returned.
            fos = FileOutputStream(getFile(fileName))
            if (jsonString != null) {
                fos.write(jsonString.toByteArray())
            }
            return true
        } catch (e: FileNotFoundException) {
            return false
        } catch (e: IOException) {
            return false
        } finally {
            fos?.close()
        }
    }

    /**
     * Checking file is present or not.
     */
    fun isFilePresent(fileName: String): Boolean {
        return getFile(fileName).exists()
    }

    /**
     * For delete file from internal storage.
     */
    fun deleteFile(fileName: String): Boolean {
        // An absent file counts as deleted, and deleteRecursively also removes a directory
        // together with its contents.
        return if (isFilePresent(fileName)) {
            getFile(fileName).deleteRecursively()
        } else {
            true
        }
    }

    fun updateFile(fileName: String, jsonString: String?) {
        // The delete result is ignored, and the outcome of create is only logged, never returned.
        getFile(fileName).deleteRecursively()
        if (create(fileName, jsonString)) {
            logD("Data successfully stored in local file: $fileName")
        } else {
            logD("Error in saving countries to local file: $fileName")
        }
    }
}
