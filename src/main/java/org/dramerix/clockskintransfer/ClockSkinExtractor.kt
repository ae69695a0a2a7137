/*
 * Reads clock-skin packages: it loads a preview bitmap from a folder, a .zip or a .watch file, and
 * splits an archive into one output per skin. extractSkins walks every entry. A directory holding
 * clock_skin_model.png or img_clock_preview.png counts as a skin, .watch entries are copied out
 * flat when unpackWatchFiles is set, and nested .zip entries are recursed into through a temp
 * file. Each skin is then written under baseFolder as its own zip or as a folder, as createZip
 * chooses. The remaining public methods do the byte copying, and the returned list holds the names
 * of what was written.
 */
package org.dramerix.clockskintransfer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * createZip picks a zip per skin over a folder per skin, and unpackWatchFiles enables copying
 * .watch entries out of an archive.
 */
class ClockSkinExtractor(private val createZip: Boolean, private val unpackWatchFiles: Boolean) {

    // Retries reading the next entry up to 10 times when reading it fails
    private fun nextEntrySafely(stream : ZipInputStream) : ZipEntry? {
        var i = 0
        var entry : ZipEntry? = null
        do {
            var success = true
            try {
                entry = stream.nextEntry
            } catch (e : Exception) {
                // Only a thrown read counts toward the limit, and a null entry ends the loop as a
                // success.
                i++
                success = false
            }
        } while (!success && i < 10)
        // entry is assigned only by a successful read, so ten failures in a row return null, which
        // callers treat as the end of the archive.
        return entry;
    }

    private fun decodeFolderPreview(imagePath : String): Bitmap? {
        var fileName : String
        try {
            fileName = "$imagePath/clock_skin_model.png"
            if (!File(fileName).exists()) {
                // The model image is preferred, and the preview image is the fallback when it is
                // absent.
                fileName = "$imagePath/img_clock_preview.png"
            }
            return BitmapFactory.decodeFile(fileName)
        } catch (e : FileNotFoundException) {
            return null
        }
    }

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private fun decodeZipPreview(imagePath : String): Bitmap? {
        val zis = ZipInputStream(FileInputStream(imagePath))


        try {
            var ze = nextEntrySafely(zis)
            while (ze != null) {

                // Only root-level entries match, because the whole entry name is compared.
                if (ze.name == "clock_skin_model.png" || ze.name == "img_clock_preview.png") {
                    // The stream is positioned on the matched entry, so decodeStream reads just
                    // that entry's bytes.
                    val image = BitmapFactory.decodeStream(zis)
                    zis.close()
                    return image
                }
                ze = nextEntrySafely(zis)
            }
        } catch (e : Exception) {
            // The error is logged and control falls through to close the stream and return null.
            Log.d("exception", e.message ?: "")
        }
        zis.close()
        return null
    }

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private fun decodeWatchPreview(imagePath : String): Bitmap? {
        val zis = ZipInputStream(FileInputStream(imagePath))
        // Here nextEntry is called directly, so a read error reaches the caller instead of being
        // retried.
        var ze = zis.nextEntry
        while (ze != null) {

            if (ze.name == "preview.jpg") {
                val image = BitmapFactory.decodeStream(zis)
                zis.close()
                return image
            }
            ze = zis.nextEntry
        }
        zis.close()
        return null
    }

    /**
     * The suffix test ignores case, and any other name is treated as a folder path.
     */
    fun loadPreview(name : String) : Bitmap? {
        if (name.endsWith(".zip", true))
            return decodeZipPreview(name)
        else if (name.endsWith(".watch", true))
            return decodeWatchPreview(name)
        return decodeFolderPreview(name)
    }

    /**
     * baseFolder is joined by plain concatenation, so it must end with a separator, and fileName
     * names a skin found at the archive root.
     */
    fun extractSkins(zf : ZipFile, fileName : String, baseFolder : String) : List<String> {

        val skinList = ArrayList<String>()
        val zipEntries = Collections.list(zf.entries())
        val results = ArrayList<String>()

        // A skin folder is the full path before the last '/' of its preview image, so it may lie several levels deep
        for (zipEntry in zipEntries) {
            var parent = ""
            if (zipEntry.name.contains("/"))
                // For example, "a/b/clock_skin_model.png" gives parent "a/b" and relPath
                // "clock_skin_model.png", while a root entry gives parent "" and relPath is the
                // whole name.
                parent = zipEntry.name.substring(0, zipEntry.name.lastIndexOf("/"))

            if (parent.startsWith("__MACOSX/"))
                continue

            val relPath = zipEntry.name.substring(parent.length + if (parent.isNotEmpty()) 1 else 0)

            if (relPath == "clock_skin_model.png" || relPath == "img_clock_preview.png") {
                // A folder holding both preview names is listed only once.
                if (!skinList.contains(parent))
                    skinList.add(parent)
            } else if (zipEntry.name.endsWith(".watch", true) && unpackWatchFiles) {
                var watchName = zipEntry.name
                if (watchName.contains("/"))
                    // The file is written flat under its last name component, so equal names from
                    // different folders overwrite each other.
                    watchName = watchName.substring(watchName.lastIndexOf('/')+1)
                val fullPath = baseFolder + watchName
                val inZip = zf.getInputStream(zipEntry)
                writeToPath(fullPath, inZip)
                results.add(watchName)
            } else if (zipEntry.name.endsWith(".zip", true)) {
                var originalName = if((zipEntry.name.contains("/")))
                    zipEntry.name.substring(zipEntry.name.lastIndexOf('/')+1)
                else
                    zipEntry.name

                val tmpFile = File.createTempFile("tmp", null)
                val inZip = zf.getInputStream(zipEntry)
                writeToFile(tmpFile, inZip)
                val zipper = ZipFile(tmpFile)
                // The inner archive's own name is passed, so a root-level skin inside it is named
                // after that inner zip.
                val res = extractSkins(zipper, originalName, baseFolder)
                results.addAll(res)
                zipper.close()
                tmpFile.delete()
            }
        }

        // With no skins here, only the .watch and nested-archive results are returned.
        if (skinList.size == 0) {
            return results
        }

        for (skin in skinList) {
            val outName: String
            val outPath: String
            val outFolder: File
            if (skin.isEmpty()) {
                // fileName must contain ".zip" here; for example, "Skins.zip" yields "Skins".
                outName = fileName.substring(0, fileName.lastIndexOf(".zip", ignoreCase = true))
                outPath = "$baseFolder$outName"
                outFolder = File(outPath)
            } else {
                outName = if (skin.contains("/"))
                    // Only the last path component is used, so "pack/red" becomes "red", and two
                    // skins sharing that name write to the same output.
                    skin.substring(skin.lastIndexOf("/") + 1)
                else
                    skin
                outPath = "$baseFolder$outName"
                outFolder = File(outPath)
            }

            // outName is a single path component; ".." would point at the parent of baseFolder
            if (outName == "..")
                continue

            // An existing folder of that name is removed in both modes before writing.
            outFolder.deleteRecursively()
            if (createZip) {
                val newFile = File("$baseFolder$outName.zip")
                val fosDest = BufferedOutputStream(FileOutputStream(newFile))
                val zipOutputStream = ZipOutputStream(fosDest)
                for (zipEntry in zipEntries) {
                    val folderName = if (zipEntry.name.contains("/"))
                        zipEntry.name.substring(0, zipEntry.name.lastIndexOf("/")) else ""

                    // folderName is the full parent path, so only files directly inside the skin
                    // folder are taken and its subfolders are skipped.
                    if (folderName == skin) {
                        val extra = zipEntry.name.substring(folderName.length)
                        val relativeName = if (extra.startsWith("/"))
                            // For skin "a/b", the entry "a/b/x.png" becomes "x.png", and for the
                            // root skin "" the entry "x.png" stays "x.png".
                            zipEntry.name.substring(folderName.length + 1) else zipEntry.name.substring(folderName.length)

                        // Directory entries are skipped, because the zip needs only file entries.
                        if (relativeName.isNotEmpty() && !zipEntry.isDirectory) {
                            val inZip = zf.getInputStream(zipEntry)
                            addZipEntry(zipOutputStream, relativeName, inZip)
                            inZip.close()
                            zipOutputStream.flush()
                        }
                    }
                }
                zipOutputStream.close()
                results.add("$outName.zip")
            } else {
                for (zipEntry in zipEntries) {
                    val folderName = if (zipEntry.name.contains("/"))
                        zipEntry.name.substring(0, zipEntry.name.lastIndexOf("/")) else ""
                    if (folderName == skin) {
                        val extra = zipEntry.name.substring(folderName.length)
                        val relativeName = if (extra.startsWith("/"))
                            zipEntry.name.substring(folderName.length + 1) else zipEntry.name.substring(folderName.length)

                        if (relativeName != "" && !zipEntry.isDirectory) {
                            val inZip = zf.getInputStream(zipEntry)
                            // saveToFolder creates the skin folder on the first file it writes.
                            saveToFolder(baseFolder + outName, relativeName, inZip)
                        }
                    }
                }
                results.add(outName)
            }
        }
        return results
    }

    fun writeToFile(file: File, stream: InputStream) {
        val fosDest = BufferedOutputStream(FileOutputStream(file))
        try {
            copyStream(stream, fosDest)
        } finally {
            // Both the output and the input are closed, even when copying throws.
            fosDest.close()
            stream.close()
        }
    }

    fun copyStream(fis : InputStream, fos : OutputStream) {
        // The copy uses a 1 MiB buffer, and a read returning -1 at the end, or 0, stops the loop.
        val buf = ByteArray(1024 * 1024)
        while (true) {
            val count = fis.read(buf)
            if (count > 0) {
                fos.write(buf, 0, count)
            } else {
                break
            }
        }
        fos.flush()
    }

    fun writeToPath(fileName : String, stream: InputStream) {
        val file = File(fileName)
        writeToFile(file, stream)
    }

    fun addZipEntry(zip:ZipOutputStream, compressedFileName:String, inputStream: InputStream) {
        // Each call opens a new entry in the shared zip stream, and the caller closes the input.
        zip.putNextEntry(ZipEntry(compressedFileName))
        copyStream(inputStream, zip)
        zip.closeEntry()
    }

    /**
     * It returns false when the stream is null or the folder cannot be created, and the input is
     * closed only on the write path.
     */
    fun saveToFolder(folder: String, name: String, stream: InputStream?): Boolean {
        if (stream == null) {
            return false
        }

        val clockDir = File(folder)
        var success = true
        if (!clockDir.exists()) {
            success = clockDir.mkdirs()
        }
        if (success) {
            val imageFile = File(clockDir, name)
            val fos = FileOutputStream(imageFile)
            try {
                copyStream(stream, fos)
            } finally {
                stream.close()
                fos.close()
            }
            return true
        }
        return false
    }


}
