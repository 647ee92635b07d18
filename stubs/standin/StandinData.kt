// Data file of the stand-in API server (stands in for the app's server-side scenes, effects and versions, which
// can't be had). Read from, in this order: the path given to ApiServer, the system property "standin.data",
// stubs/standin/standin-data.json under the working directory (the project dir for mvn, tests and exec:java).
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File

class StandinData(json: JsonObject) {
    val version: JsonObject = json.getAsJsonObject("version")
    val users: List<JsonObject> = json.getAsJsonArray("users").map { it.asJsonObject }
    val pages: Map<String, String> = json.getAsJsonObject("pages").entrySet().associate { it.key to it.value.asString }
    val scenes: JsonArray = json.getAsJsonArray("scenes")
    val effects: JsonArray = json.getAsJsonArray("effects")

    companion object {
        const val DEFAULT_PATH = "stubs/standin/standin-data.json"

        fun load(path: String? = null): StandinData {
            val file = File(path ?: System.getProperty("standin.data") ?: DEFAULT_PATH)
            require(file.isFile) { "stand-in data file not found: ${file.absolutePath} (set -Dstandin.data=...)" }
            return StandinData(Gson().fromJson(file.readText(Charsets.UTF_8), JsonObject::class.java))
        }
    }
}
