/*
 * Hosts the whole app: a Scaffold with a five-tab bottom bar, one shared snackbar, and the system
 * file pickers for the agenda CSV and the JSON backup. Each picker is registered as an
 * activity-result launcher when the activity is built, and the screens only get lambdas that
 * launch them. When a result comes back, imported or restored data is saved, recarga is bumped so
 * the visible tab is rebuilt and rereads storage, and a message goes to the snackbar. onCreate
 * schedules reminders and asks for the notification permission before it sets the content.
 */
package com.example.conector

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** La app: una barra de cinco pestañas y los selectores de archivos del sistema. */
class MainActivity : ComponentActivity() {
    /**
     * The Scaffold and the Hoy, Entrena and Agenda screens share this one instance, and avisar
     * uses it too, so all messages appear in the same place.
     */
    private val snackbar = SnackbarHostState()

    /** Sube al importar o restaurar algo, y las pestañas se vuelven a leer. */
    private var recarga by mutableIntStateOf(0)

    /**
     * Order matters: the index of each entry is the tab value that the when in onCreate switches
     * on, from 0 for Hoy to 4 for Ajustes.
     */
    private val tabs = listOf(
        Tab("Hoy", AppIcons.Hoy), Tab("Comida", AppIcons.Comida), Tab("Entrena", AppIcons.Entrena),
        Tab("Agenda", AppIcons.Agenda), Tab("Ajustes", AppIcons.Ajustes),
    )

    /**
     * A cancelled picker gives a null uri, and then nothing is written or shown.
     */
    private val exportarCsv = registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) escribir(uri, Agenda.aCsv(this), "Agenda exportada")
    }
    /**
     * lista is null both when the picker is cancelled and when reading or parsing fails; checking
     * the uri afterwards tells these apart, so a cancel shows no message.
     */
    private val importarCsv = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val lista = uri?.let { leer(it) }?.let { Agenda.desdeCsv(it) }
        if (lista != null) {
            // Saves before bumping recarga, so the rebuilt Agenda tab reads the imported list.
            Agenda.guardar(this, lista)
            recarga++
            avisar("Agenda importada: ${lista.size} eventos")
        } else if (uri != null) {
            avisar("No entendí el archivo: necesita las columnas titulo, hora y dias")
        }
    }
    private val exportarRespaldo = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) escribir(uri, Respaldo.exportar(this), "Respaldo guardado")
    }
    /**
     * A cancel or an unreadable file returns here with no message; only a file that reads but is
     * rejected reaches the error text.
     */
    private val restaurarRespaldo = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val texto = uri?.let { leer(it) } ?: return@registerForActivityResult
        // Only a successful import bumps recarga, so a rejected file leaves the tabs as they are.
        if (Respaldo.importar(this, texto)) {
            recarga++
            avisar("Respaldo restaurado")
        } else {
            avisar("Ese archivo no es un respaldo de Conector")
        }
    }
    // Al volver de los permisos de Health Connect, Ajustes se vuelve a leer y sincroniza el perfil.
    private val pedirHealth = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()) { recarga++ }
    /**
     * The callback is empty, so a denial shows no message.
     */
    private val pedirNotificaciones = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation of the activity, recreations included.
        ReminderReceiver.schedule(this)
        // POST_NOTIFICATIONS is only a runtime permission from API 33 onward, so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pedirNotificaciones.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            MaterialTheme {
                // rememberSaveable keeps the chosen tab across recreation, and because it sits
                // outside the key block a reload does not reset it.
                var tab by rememberSaveable { mutableIntStateOf(0) }
                Scaffold(
                    snackbarHost = { SnackbarHost(snackbar) },
                    bottomBar = {
                        NavigationBar {
                            tabs.forEachIndexed { i, t ->
                                NavigationBarItem(
                                    selected = tab == i, onClick = { tab = i },
                                    icon = { Icon(t.icon, null) }, label = { Text(t.title) },
                                )
                            }
                        }
                    },
                ) { padding ->
                    Box(Modifier.padding(padding)) {
                        // A new recarga value discards and recreates everything inside, so every
                        // remember block and effect in the current screen runs again and rereads
                        // storage.
                        key(recarga) {
                            when (tab) {
                                0 -> TodayScreen(snackbar, onIrAComida = { tab = 1 })
                                1 -> FoodScreen()
                                2 -> EntrenaScreen(snackbar)
                                // Agenda also gets recarga as an argument, on top of being rebuilt
                                // by the key.
                                3 -> AgendaScreen(recarga, snackbar,
                                    onExportCsv = { exportarCsv.launch("agenda.csv") },
                                    onImportCsv = { importarCsv.launch(arrayOf("text/*")) })
                                else -> SettingsScreen(
                                    onConnectHealth = { pedirHealth.launch(Health.PERMISOS) },
                                    onExport = { exportarRespaldo.launch("conector-respaldo.json") },
                                    onRestore = { restaurarRespaldo.launch(arrayOf("application/json")) })
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Launched in lifecycleScope because showSnackbar suspends until the message goes away.
     */
    private fun avisar(mensaje: String) {
        lifecycleScope.launch { snackbar.showSnackbar(mensaje) }
    }

    /**
     * Any exception, or a null stream, gives null. The whole file is read into memory as one
     * string.
     */
    private fun leer(uri: Uri): String? =
        runCatching { contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() } }.getOrNull()

    private fun escribir(uri: Uri, texto: String, hecho: String) {
        // toByteArray uses UTF-8, Kotlin's default charset.
        val ok = runCatching { contentResolver.openOutputStream(uri)?.use { it.write(texto.toByteArray()) } }.isSuccess
        avisar(if (ok) hecho else "No pude guardar el archivo")
    }
}
