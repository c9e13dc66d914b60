/*
 * Imports each new stack URL through the client on the IO dispatcher, then saves the successful
 * results together.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.preparator.CityguideClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importStacks() {
    val stacks = withContext(Dispatchers.IO) { buildList {
        for (it in App.database.controlDao().getNewStackUrls()) {
            try {
                add(CityguideClient.instance.importSync(it))
            } catch (e: Exception) {
                // A failing URL is only logged and skipped, so the others still import.
                e.printStackTrace()
            }
        }
    } }

    withContext(Dispatchers.IO) {
        saveImported(stacks)
    }
}
