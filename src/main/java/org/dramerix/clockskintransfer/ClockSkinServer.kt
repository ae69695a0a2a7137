/*
 * Runs a small NanoHTTPD web server that lists, installs, previews, activates, downloads and
 * deletes clock-skin watchfaces kept in a folder on external storage. Every request enters serve,
 * which finds the skin folder, parses any POST or PUT body into temporary upload files, then
 * dispatches on the URI path to a page builder or file handler, falling back to bundled assets.
 * Pages are built by string concatenation: header, optional message, upload form, card list,
 * footer. The storeZip and allowWatchmaker flags are seeded from the folder contents at
 * construction, preset the upload form checkboxes and are replaced by every upload. Names from the
 * name query parameter pass through findSelectedName before the image, show, download, delete and
 * select handlers use them.
 */
package org.dramerix.clockskintransfer

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.text.TextUtils
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * universalLauncher decides whether the upload form shows the two option checkboxes; selectEnabled
 * together with activationAllowed decides whether cards offer ACTIVATE links that lead to a
 * face-change broadcast.
 */
class ClockSkinServer (
        private val context : Context,
        private val universalLauncher : Boolean,
        private val selectEnabled : Boolean,
        port: Int
) : NanoHTTPD(port) {
    /**
     * Set when the skin folder holds any .zip at startup, overwritten by each upload; presets the
     * storezip checkbox and is handed to ClockSkinExtractor.
     */
    private var storeZip = false
    /**
     * Gates .watch imports in handleUpload and presets the allowwatchmaker checkbox; any .zip or
     * .watch found at startup turns it on.
     */
    private var allowWatchmaker = false
    /**
     * Fixed at true, so the ACTIVATE links and the /select route depend in practice on
     * selectEnabled alone.
     */
    private val activationAllowed = true

    init {

        // The eight-thread pool is wrapped in ClientHandlerRegistry and installed as the server's
        // async runner for client connections.
        val executor : ExecutorService = Executors.newFixedThreadPool(8)
        this.setAsyncRunner(ClientHandlerRegistry(executor))

        // Candidates are tried in order and the first existing folder wins, e.g. with only
        // ClockSkin present the path becomes the storage root plus "/ClockSkin/".
        val possibleLocations = arrayOf("clockskin", "ClockSkin")
        var clockskinPath = ""

        for (location in possibleLocations) {
            if (File(Environment.getExternalStorageDirectory().path + "/$location/")
                    .exists()
            ) {
                clockskinPath = Environment.getExternalStorageDirectory().path + "/$location/"
                break
            }
        }

        // With neither folder present the lowercase name is used anyway. The path always ends in
        // "/" because later code joins it to names by plain concatenation.
        if (clockskinPath == "") clockskinPath = Environment.getExternalStorageDirectory().path + "/${possibleLocations[0] }/"
        val dir = File(clockskinPath)
        if (dir.exists() && dir.isDirectory) {
            // A .zip sets both flags, a .watch only allowWatchmaker. Flags are only ever switched
            // on here, so the sort order has no effect on the result.
            dir.list()?.sorted()?.forEach {
                if (it.endsWith(".zip", true)) {
                    storeZip = true
                    allowWatchmaker = true
                }
                else if (it.endsWith(".watch", true)) allowWatchmaker = true
            }
        }
    }
    // html generation

    private fun htmlHeader() =  """
<!DOCTYPE html>
<meta name="viewport" content="width=device-width, inicial-scale=1">
<html>
<head>
<title>ClockSkin Transfer</title>
<link rel="stylesheet" href="//fonts.googleapis.com/css?family=Roboto:300,300italic,400" />
<link rel="stylesheet" href="/styles.css" type="text/css" />
</head>
<body>
<div class="copyright">(c) 2018 Sam Example</div>
"""

    /**
     * The script writes the chosen files' names and sizes into the fileText span; the visible
     * button clicks the hidden input named "file", whose key handleUpload matches. The checkboxes
     * appear only with universalLauncher; when absent, the next upload clears both flags.
     */
    private fun uploadFormHtml() =
"""
<h1>Install Watchface</h1>
<script>
function changedSelection(element, output) {
  var x = document.getElementById(element);
  var txt = "";
  if ('files' in x) {
      if (x.files.length == 0) {
          txt = "";
      } else {
          txt += "<ul>";
          for (var i = 0; i < x.files.length; i++) {
              var file = x.files[i];

              if ('name' in file) {
                  txt += "<li><strong>" + file.name + "</strong>";
                  if ('size' in file) {
                      txt += " (" + file.size + " bytes)";
                  }
                  txt += "</li>";
              }
          }
          txt += "</ul>";
          //txt = x.value;
      }
  }
  document.getElementById (output).innerHTML = txt;
}
</script>
<div class="box">
<form method="post" action="/upload" enctype="multipart/form-data" novalidate>
    <div class=box_input><input type="button" id="loadFile" value="Select Zip/Watch Files" onclick="document.getElementById('file').click();" />
    <input type="file" name="file" id="file" accept=".zip,.watch" multiple hidden onchange="changedSelection('file', 'fileText');"/><span id="fileText"></span></div>
    ${if (universalLauncher)  """
        <p>Universal Launcher Detected</p>
    <div class="box_input">
        <input type="checkbox" name="storezip" value="storezip" ${if (storeZip) "checked" else ""}/>
        Store a compressed file instead of expanding the clockskin
    </div>
    <div class="box_input">
        <input type="checkbox" name="allowwatchmaker" value="allowwatchmaker" ${if (allowWatchmaker) "checked" else ""}/>
        Allow uploading of .watch files
    </div>
    """ else ""}
    <div class="box_button"><button type="submit" >Send To Watch</button></div>
</form>
</div>
"""

    private fun htmlFooter() = """
</body>
</html>
"""

    /**
     * The message is inserted unescaped, so callers HTML-encode any name they put into it; isError
     * only selects the CSS class of the box.
     */
    private fun buildMessagePage(clockSkinFolder: String, message : String = "", isError : Boolean = false) : NanoHTTPD.Response {
        var page = htmlHeader()

        if (message.length > 0) {
            if (isError) {
                page += """
                <div class="error_message"><div>$message</div></div>
                """
            }
            else {
                page += """
                <div class="message"><div>$message</div></div>
                """
            }
        }

        page += uploadFormHtml()
        page += """
    <h1>Watchfaces installed on Watch</h1>
    <section class="watchlist-container">

"""
        val clockskinDirectory = File(clockSkinFolder)

        if (clockskinDirectory.exists() && clockskinDirectory.isDirectory)
        clockskinDirectory.list()?.sorted()?.forEach {
            val file = File(clockSkinFolder, it)
            // A directory is listed only when isSkinDirectory accepts it, while .zip and .watch
            // files are listed by name alone, without opening them.
            if ((file.isDirectory && isSkinDirectory(file)) || it.endsWith(".zip", true) || it.endsWith(".watch", true)) {
                // Encodes the name for use in query strings, e.g. "My Face.zip" becomes
                // "My%20Face.zip"; the raw name is kept for display.
                val encoded = android.net.Uri.encode(it)
                page += buildWatchCard(encoded, it)
            }
        }

        page += """
    </section>
"""

        page += htmlFooter()
        // The single-argument form answers with status OK and an HTML mime type.
        return NanoHTTPD.newFixedLengthResponse(page)
    }

    // html parameters

    private fun findSelectedName(clockSkinFolder: String, session: NanoHTTPD.IHTTPSession): String {
        // An empty string means no usable selection: the parameter is missing or empty, or the
        // name was rejected. Every caller tests the length against zero.
        var selectedName = ""
        val param = session.parameters

        if (param.containsKey("name")) {
            if (param["name"]!!.size > 0) {
                selectedName = param["name"]!![0]
                // clockSkinFolder already ends in "/", so plain concatenation yields the full
                // path.
                val selectedNameFile = File(clockSkinFolder + selectedName)
                // After normalize drops "." and ".." segments, the parent must be the skin folder
                // itself, so only a direct entry passes; "../x.zip" and "sub/a.zip" both fail. The
                // entry must also exist and pass isInstallable.
                if (selectedNameFile.normalize().parentFile != File(clockSkinFolder) ||
                    !selectedNameFile.exists() || !isInstallable(selectedNameFile)) return ""
            }
        }
        return selectedName
    }

    // methods for incoming data

    @Synchronized
    private fun handleUpload(session: NanoHTTPD.IHTTPSession, files: HashMap<String, String>, clockSkinFolder: String): NanoHTTPD.Response {
        // The checkboxes are present in the body only when ticked, so an upload from a form
        // without them sets both flags to false.
        val param = session.parameters
        storeZip = param?.containsKey("storezip") ?: false
        allowWatchmaker = param?.containsKey("allowwatchmaker") ?: false
        val installedFileNames = arrayListOf<String>()
        val foldersSent = arrayListOf<String>()

        // After parseBody each upload key maps in the parameters to the client's file name and in
        // files to a temporary path. Keys are matched by substring, and the "file" branch is
        // tested first.
        param.keys.forEach {
            when {
                it.contains("file") -> {
                    val fileName = param[it]!![0]
                    when {
                        // A .watch upload is dropped silently unless allowWatchmaker is set; a
                        // .zip is always handed to extraction, and every returned skin name counts
                        // as installed.
                        fileName.endsWith(".watch", true) -> if (allowWatchmaker) installedFileNames += importWatchface(files[it]!!, clockSkinFolder, fileName)
                        fileName.endsWith(".zip", true) -> installedFileNames += extractZip(files[it]!!, fileName, clockSkinFolder)
                    }
                }
                it.contains("folder") -> {
                    val fileName = param[it]!![0]
                    when {
                        fileName.endsWith(".watch", true) -> if (allowWatchmaker) installedFileNames += importWatchface(files[it]!!, clockSkinFolder, fileName)
                        fileName.endsWith(".zip", true) -> installedFileNames += extractZip(files[it]!!, fileName, clockSkinFolder)
                        // For a preview image inside an uploaded folder, the directory part of its
                        // path is recorded, e.g. "MyFace/clock_skin_model.png" gives "MyFace" and
                        // a bare name gives "".
                        fileName.endsWith("clock_skin_model.png") || fileName.endsWith("img_clock_preview.png") ->
                        foldersSent += if (fileName.contains("/")) fileName.substring(startIndex = 0, endIndex = fileName.lastIndexOf("/")) else ""
                    }
                }
            }
        }

        for (folderSent in foldersSent) {
            for (entry in param.entries) {
                if (entry.key.contains("folder")) {
                    val filePath = files[entry.key]
                    val fileName = param[entry.key]!![0]
                }
            }
        }

        when {
            // The reply depends on the count: none gives an error page, one names the face, and
            // several are folded into list items, e.g. "a.zip" and "b.zip" become "<li> a.zip
            // </li><li> b.zip </li>".
            installedFileNames.size == 0 -> return buildMessagePage(clockSkinFolder, "Invalid Files. No watch to install found...", true)
            installedFileNames.size == 1 -> return buildMessagePage(clockSkinFolder, "${TextUtils.htmlEncode(installedFileNames[0])} installed!")
            else -> {
                val installedWatchfaces = installedFileNames.fold("", { i, s ->
                    "$i<li> ${TextUtils.htmlEncode(s)} </li>"
                })
                return buildMessagePage(clockSkinFolder, "The following watchface(s) have been installed:<br/><ul>$installedWatchfaces</ul>")
            }
        }
    }


    /**
     * Broadcasts the changeface action with the bare name and the full path, e.g. faceName
     * "MyFace" and fullPath being the skin folder plus "MyFace".
     */
    private fun sendChangeFaceBroadcast(clockSkinChosen: String, clockSkinFolder: String) {

            val intent = Intent("com.android.watchengine.changeface")
                    .putExtra("faceName", clockSkinChosen)
                    .putExtra("fullPath", clockSkinFolder + clockSkinChosen)
            context.sendBroadcast(intent)
    }

    /**
     * Moves rather than copies: after the transfer the source, usually the upload's temporary
     * file, is deleted. false is returned only when the destination folder cannot be created, and
     * stream errors propagate as exceptions.
     */
    private fun copyFile(sourceFile : File, installFolder : String, destinationName: String): Boolean {
        val destinationFolder = File(installFolder)
        if (!destinationFolder.exists()) if (!destinationFolder.mkdirs()) return false
        val destinationPath = File(destinationFolder, destinationName)
        val src = FileInputStream(sourceFile)
        val dst = FileOutputStream(destinationPath)

        val inChannel = src.channel
        val outChannel = dst.channel

        val size = inChannel.size()

        var position: Long = 0

        while (position < size) {
            // transferTo moves at most 1 MiB per call and may move less, so the position advances
            // by what was actually transferred until it reaches the source size.
            position += inChannel.transferTo(position, 1024L * 1024L, outChannel)
        }

        src.close()
        dst.close()
        sourceFile.delete()
        return true
    }

    /**
     * Looser than isSkinDirectory: a directory needs only one of the two preview images and no
     * clock_skin.xml, any .watch file qualifies, and a .zip must hold a preview image at the
     * archive root, because getEntry matches the exact entry name.
     */
    private fun isInstallable(sourceFile: File) : Boolean {
        if (sourceFile.isDirectory) {
            if (sourceFile.list().contains("clock_skin_model.png") ||
                (sourceFile.list().contains("img_clock_preview.png"))) return true
        }
        else if (sourceFile.name.endsWith(".watch", true)) {
            return true
        }
        else
            if (sourceFile.name.endsWith(".zip", true)) {
                val file = ZipFile(sourceFile)
                if (file.getEntry("clock_skin_model.png") != null) {
                    file.close()
                    return true
                }
                else
                    if (file.getEntry("img_clock_preview.png") != null) {
                        file.close()
                        return true
                    }
                file.close()
            }
        return false
    }

    /**
     * Requires clock_skin.xml plus one preview image, so a folder holding only
     * clock_skin_model.png can be selected by name but is not shown in the lists.
     */
    private fun isSkinDirectory(sourceFile: File) : Boolean {
        if (sourceFile.list().contains("clock_skin.xml"))
            if ((sourceFile.list().contains("clock_skin_model.png")) ||
                (sourceFile.list().contains("img_clock_preview.png"))) return true
        return false
    }

    /**
     * Only .zip or .watch files, or directories holding a preview image (removed recursively), are
     * deleted. Every other case, including a failed delete, ends in the error page.
     */
    private fun deleteWatchface(clockSkinFolder: String, fileName: String) : NanoHTTPD.Response {

        val watchToDelete = File(clockSkinFolder, fileName)
        if (watchToDelete.exists()) {
            if (watchToDelete.isFile) {
                if (fileName.endsWith(".zip", true) || fileName.endsWith(".watch", true) ) {
                    if (watchToDelete.delete()) return buildMessagePage(clockSkinFolder, "Watchface ${TextUtils.htmlEncode(fileName)} successfully removed")
                }
            }
            else {
                if (watchToDelete.isDirectory) {
                    if (watchToDelete.list().contains("clock_skin_model.png") ||
                        watchToDelete.list().contains("img_clock_preview.png")) {
                        if (watchToDelete.deleteRecursively()) return buildMessagePage(clockSkinFolder, "Watchface ${TextUtils.htmlEncode(fileName)} successfully removed")
                    }
                }
            }
        }

        return buildMessagePage(clockSkinFolder, "Error deleting watchface ${TextUtils.htmlEncode(fileName)}", true)
    }


    private fun extractZip(file: String, fileName : String ,clockSkinFolder: String): List<String> {
        // A fresh extractor per upload receives the flags as this upload just set them.
        val zipExtractor = ClockSkinExtractor(storeZip, allowWatchmaker)
        val zipFile = ZipFile(file)
        // The client's file name may hold a path: only its last part names the skin
        return try { zipExtractor.extractSkins(zipFile, File(fileName).name, clockSkinFolder) } finally { zipFile.close() }
    }

    private fun importWatchface(fileName : String, destinationDir : String, destinationFileName: String) : List<String>
    {
        // Keeps only the last path segment of the client name, e.g. "dir/face.watch" installs as
        // "face.watch". The returned list is empty on failure, so nothing is counted as installed.
        val name = File(destinationFileName).name
        return if (copyFile(File(fileName), destinationDir, name)) listOf(name) else listOf()
    }

    // methods for outgoing data

    private fun buildWatchCard(encoded: String, fileName: String) : String {
        // The encoded name goes into the query links and the HTML-encoded raw name into the title.
        // The card shows either ACTIVATE or DELETE, never both.
        return """
            <div class="watch_card">
                <div class="watch_card_title"><a href="/show?name=$encoded">${TextUtils.htmlEncode(fileName)}</a></div>
                <div class="watch_card_spacer"></div>
                <div class="watch_card_thumbnail">
                        <a href="/show?name=$encoded"><img width="100%" height="100%" src="/image?name=$encoded"></a>
                </div>
                <div class="watch_card_spacer"></div>${
                if (selectEnabled && activationAllowed) """
                    <div><a href="/select?name=$encoded" class="watch_card_button_green">ACTIVATE</a></div>"""
                    else
                        """
                    <div><a href="/delete?name=$encoded" class="watch_card_button">DELETE</a></div>"""
                }

            </div>
    """
    }


    /**
     * Directory skins prefer clock_skin_model.png and fall back to img_clock_preview.png. When
     * neither exists, the FileNotFoundException becomes a 404. The length is taken from
     * available() on the freshly opened stream.
     */
    private fun serveImageFile(selectedNameFull: String): NanoHTTPD.Response {
        val modelFile = selectedNameFull + "/clock_skin_model.png"
        val previewFile = if (!File(modelFile).exists()) selectedNameFull + "/img_clock_preview.png"
        else modelFile

        try {
            val fis = FileInputStream(previewFile)
           return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "image/png", fis, fis.available().toLong())
        } catch (e: FileNotFoundException) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/html", "Watchface not found")
        }
    }

    private fun buildDetailsCard(encoded: String, name : String) : String
    {
        // Holds the opening tag of the button row: the three-button class with ACTIVATE first when
        // activation is on, otherwise the plain row. The div after DOWNLOAD closes it, and DELETE
        // and DOWNLOAD are always present.
        val deleteButtonOnly = if (selectEnabled && activationAllowed) """
                    <div class="watch_card_button_row_3">
                    <div><a href="/select?name=$encoded" class="watch_card_button_element_green">ACTIVATE</a></div>
                """
                else
                """
                    <div class="watch_card_button_row">
                """
        return """
            <div class="watch_panel" >
                <div class="watch_card_title_row">
                    <div class="watch_card_title2">${TextUtils.htmlEncode(name)}</div>
                    <a href="/"><div class="watch_card_close">X</div></a>
                </div>
                <div class="watch_card_spacer"></div>
                <div class="watch_card_full_image">
                        <a href="/image?name=$encoded"><img width="100%" height="100%" src="/image?name=$encoded"></a>
                </div>
                <div class="watch_card_spacer"></div> ${deleteButtonOnly}
                    <div><a href="/delete?name=$encoded" class="watch_card_button_element_red">DELETE</a></div>
                    <div><a href="/download?name=$encoded" class="watch_card_button_element_green">DOWNLOAD</a></div>
                </div>
            </div>
    """
    }

    private fun showDetails(clockSkinFolder: String, selectedName: String): NanoHTTPD.Response {
        var page = htmlHeader()

        page += """
    <h1>Watchface Details</h1>

"""
        val file = File(clockSkinFolder, selectedName)
        // Uses the same acceptance rule as the lists. A name that fails it yields a page holding
        // only the heading.
        if ((file.isDirectory && isSkinDirectory(file)) ||
                selectedName.endsWith(".zip", true) || selectedName.endsWith(".watch", true)) {
            val encoded = android.net.Uri.encode(selectedName)
            page += buildDetailsCard(encoded, selectedName)
        }

        page += htmlFooter()

        return NanoHTTPD.newFixedLengthResponse(page)
    }

    /**
     * Reads the archive sequentially. The response body is the ZipInputStream itself, positioned
     * at the first root entry named clock_skin_model.png or img_clock_preview.png, so only that
     * entry's bytes are sent, with the size recorded in its header.
     */
    private fun zipImage(imageName : String) : NanoHTTPD.Response {
        val fis = FileInputStream(imageName)
        val inputStream = ZipInputStream(fis)

        var zipEntry = inputStream.nextEntry

        var page = ""

        while (zipEntry != null) {
          when (zipEntry.name) {
                "clock_skin_model.png" -> return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "image/png", inputStream, zipEntry.size)
                "img_clock_preview.png" -> return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "image/png", inputStream, zipEntry.size)
            }
            // When no preview entry turns up, the reply becomes an HTML page listing every entry
            // name, each followed by a line break.
            page += zipEntry.name + "<br/>"
            zipEntry = inputStream.nextEntry
        }


        inputStream.close()
        return NanoHTTPD.newFixedLengthResponse(page)

    }

    /**
     * Works like zipImage but looks only for a root entry named preview.jpg and sends it as
     * image/jpg.
     */
    private fun watchImage(imageName : String) : NanoHTTPD.Response {
        val fis = FileInputStream(imageName)
        val inputStream = ZipInputStream(fis)

        var zipEntry = inputStream.nextEntry

        var page = ""

        while (zipEntry != null) {
            when (zipEntry.name) {
                "preview.jpg" -> return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "image/jpg", inputStream, zipEntry.size)
            }
            page += zipEntry.name + "<br/>"
            zipEntry = inputStream.nextEntry
        }


        inputStream.close()
        return NanoHTTPD.newFixedLengthResponse(page)

    }

    private fun serveWatchfile(selectedNameFull : String): NanoHTTPD.Response {
        val sourceFile = File(selectedNameFull)

        // Only real files with a .zip or .watch suffix are read as archives. Everything else,
        // including skin directories, goes to serveImageFile.
        if (sourceFile.isFile && selectedNameFull.endsWith(".zip", true)) {
            return zipImage(selectedNameFull)
        }
        else
            if (sourceFile.isFile && selectedNameFull.endsWith(".watch", true)) {
                return watchImage(selectedNameFull)
            }
        return serveImageFile(selectedNameFull)
    }

    private fun downloadFile(clockSkinFolder: String, fileName: String) : NanoHTTPD.Response {
        val fullPath = File(clockSkinFolder, fileName)
        // Archive files are sent unchanged as attachments under their own name.
        if (fullPath.isFile && (fileName.endsWith(".zip", true) || fileName.endsWith(".watch", true))) {
            val file = FileInputStream(fullPath)
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "file/zip", file, file.available().toLong()).apply {
                addHeader("Content-Disposition", "attachment; filename=\"${fileName}\"")
            }
        }
        else {
            val file = File(clockSkinFolder, fileName)
            // Directory skins are zipped entirely in memory and offered as the folder name plus
            // ".zip", e.g. "MyFace" downloads as "MyFace.zip".
            if (file.isDirectory && isSkinDirectory(file)) {
                val byteArrayStream = ByteArrayOutputStream()
                val out = ZipOutputStream(byteArrayStream)

                // Each direct child becomes a flat entry named after itself, so the archive holds
                // no folder prefix.
                for (innerFile in file.list()) {

                    val ze = ZipEntry(innerFile)
                    out.putNextEntry(ze)

                    val inFile = FileInputStream(File(file, innerFile))

                    val buf = ByteArray(inFile.available())
                    inFile.read(buf)
                    inFile.close()

                    out.write(buf)

                    out.closeEntry()

                }
                out.close()

                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "file/zip", ByteArrayInputStream(byteArrayStream.toByteArray()), byteArrayStream.size().toLong()).apply {
                    addHeader("Content-Disposition", "attachment; filename=\"${fileName}.zip\"")
                }
            }
        }
        // Reached when the name is neither an archive file nor an accepted skin directory.
        return NanoHTTPD.newFixedLengthResponse("Downloading...")
    }

    private fun serveWatchlist(clockSkinFolder: String) : NanoHTTPD.Response {

        // Produces a plain tag list with the same filter as the HTML page, e.g. "<watchfaces>
        // <name>a.zip</name></watchfaces>" for a single archive.
        var page = "<watchfaces>"
        val clockskinDirectory = File(clockSkinFolder)

        if (clockskinDirectory.exists() && clockskinDirectory.isDirectory)
            clockskinDirectory.list()?.sorted()?.forEach {
                val file = File(clockSkinFolder, it)
                if ((file.isDirectory && isSkinDirectory(file)) || it.endsWith(".zip", true) || it.endsWith(".watch", true)) {
                    val encoded = android.net.Uri.encode(it)
                    page += "    <name>$encoded</name>"
                }
            }
        page += "</watchfaces>"
        return NanoHTTPD.newFixedLengthResponse(page)
    }

    // respond to requests

    override fun serve(session: NanoHTTPD.IHTTPSession?): NanoHTTPD.Response {
        // NanoHTTPD declares the session nullable here, so a null session gets a plain text reply
        // instead of an exception.
        if (session == null) { return NanoHTTPD.newFixedLengthResponse("Error loading session") }

        val uri = session.uri

        // The folder is looked up again on every request, so a folder created after startup is
        // used without a restart.
        val possibleLocations = arrayOf("clockskin", "ClockSkin")
        var clockskinPath = ""

        for (location in possibleLocations) {
            if (File(Environment.getExternalStorageDirectory().path + "/$location/")
                            .exists()
            ) {
                clockskinPath = Environment.getExternalStorageDirectory().path + "/$location/"
                break
            }
        }

        if (clockskinPath == "") clockskinPath = Environment.getExternalStorageDirectory().path + "/${possibleLocations[0]}/"

        val method = session.method
        val files = java.util.HashMap<String, String>()
        // Only POST and PUT bodies are parsed. Uploads are written to temporary files and listed
        // in files by field name. An IOException maps to 400, and a ResponseException keeps its
        // own status and message.
        if (NanoHTTPD.Method.POST == method || NanoHTTPD.Method.PUT == method) {
            try {
                session.parseBody(files)
            } catch (ioe: IOException) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", "IO Exception")
            } catch (re: NanoHTTPD.ResponseException) {
                return NanoHTTPD.newFixedLengthResponse(re.status, "text/plain", re.message)
            }

        }

        when (uri) {
            "/" -> return buildMessagePage(clockskinPath)
            "/watchlist" -> return serveWatchlist(clockskinPath)
            "/image" -> {
                val selectedName =  findSelectedName(clockskinPath, session)
                if (selectedName.length > 0) {
                    val fullName = clockskinPath + selectedName
                    return serveWatchfile(fullName)
                }
                else
                return NanoHTTPD.newFixedLengthResponse("Request for unknown image")
            }
            "/select" -> {
                // If the name is rejected, the error message shows it as empty, since
                // findSelectedName returns "".
                if (activationAllowed) {
                    val selectedName = findSelectedName(clockskinPath, session)
                    return if (selectedName.length > 0) {
                        sendChangeFaceBroadcast(selectedName, clockskinPath)
                        buildMessagePage(clockskinPath, "Face change requested to ${TextUtils.htmlEncode(selectedName)}")
                    } else buildMessagePage(clockskinPath, "Invalid Watch Face: $selectedName", true)
                }
            }
            "/show" -> {
                val detailFile = findSelectedName(clockskinPath, session)
                if (detailFile.length > 0) {
                    return showDetails(clockskinPath, detailFile)
                }
                else
                return NanoHTTPD.newFixedLengthResponse("Request for unknown image")
            }
            "/download" -> {
                val detailFile = findSelectedName(clockskinPath, session)
                if (detailFile.length > 0) {
                    return downloadFile(clockskinPath, detailFile)
                }
                else
                return NanoHTTPD.newFixedLengthResponse("Request for unknown image")
            }
            "/upload" -> {
                return handleUpload(session, files, clockskinPath)
            }
            "/delete" -> {
                // An empty or rejected name skips the delete and falls through to the 404 at the
                // end.
                val detailFile = findSelectedName(clockskinPath, session)
                if (detailFile.length > 0) {
                    return deleteWatchface(clockskinPath, detailFile)
                }
            }

            "/clockSkinTransfer" -> return NanoHTTPD.newFixedLengthResponse("Yep")
            else -> {
                val assets = context.getAssets()
                // Asset names drop the leading slash, e.g. "/styles.css" opens asset "styles.css"
                // and is sent as text/css. Any other asset is sent as text/html, and a missing
                // asset falls through to the 404.
                val inputStream = try { assets.open(uri.substring(1)) } catch (e: IOException) { null }
                if (inputStream != null) {
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                            if (uri.endsWith(".css")) "text/css" else "text/html",
                            inputStream, inputStream.available().toLong())

                }
            }
        }

        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Uri not found")
    }
}
