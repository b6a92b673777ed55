/*
 * Drives MainActivity under Robolectric through the Compose test rule. Small extensions on that
 * rule tap tabs, scroll the list, and answer the pickers and permission screens the app starts for
 * a result. The first test checks what startup sets up: the notification permission request, one
 * repeating reminder alarm and the five tabs. The second test exports the agenda to CSV, imports a
 * loosely formatted file, and checks that a bad file leaves the imported agenda as it was.
 */
package com.example.conector

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The star projection lets the helpers below accept a rule over MainActivity, whatever its
 * activity-rule type.
 */
typealias ReglaMain = AndroidComposeTestRule<*, MainActivity>

/** Taps the tab bar item [t]. */
internal fun ReglaMain.pestana(t: String) = onNode(hasText(t) and isSelectable()).performClick()

/** Scrolls the screen's list until [t] shows. */
internal fun ReglaMain.bajarA(t: String) = onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t))

/** Answers the activity the app started for a result (a picker or permission screen), as Android would. */
internal fun ReglaMain.responder(data: Intent?): Intent {
    mainClock.advanceTimeBy(10_000) // lets an earlier snackbar go
    val a = shadowOf(activity)
    val started = a.nextStartedActivityForResult.intent // the latest
    // Delivers RESULT_OK with [data] to the activity's result callbacks, the way a picker or
    // permission screen hands back its answer.
    a.receiveResult(started, Activity.RESULT_OK, data)
    waitForIdle()
    // Returns the started intent, so callers can check which picker or request the app launched.
    return started
}

/** Answers a document picker with [f]. */
internal fun ReglaMain.elegir(f: File, action: String) =
    assertEquals(action, responder(Intent().setData(Uri.fromFile(f))).action)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    // JUnit builds a new instance for each test, so the cache is cleared once per test.
    init { Agenda.recargar() } // before the rule starts the app

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsFiveTabsSchedulesRemindersAndAsksForNotifications() {
        val a = compose.activity
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        // Exactly one alarm must be scheduled. Its 300_000 ms interval means a check every five
        // minutes, and its PendingIntent must target ReminderReceiver.
        val alarm = shadowOf(a.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(300_000L, alarm.interval)
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // n is today's task count, so the Hoy tab must read "0 de n" while nothing is done yet.
        val n = Agenda.tareas(a).size
        for ((t, shown) in listOf("Comida" to "Agregar comida", "Entrena" to "Faltan", "Agenda" to "Vaciar agenda",
            "Ajustes" to "Tu meta", "Hoy" to "0 de $n")) {
            compose.pestana(t)
            // "Vaciar agenda" sits below the visible part of the Agenda screen, so the list is
            // scrolled first.
            if (t == "Agenda") compose.bajarA(shown)
            compose.onNodeWithText(shown, substring = true).assertExists()
        }
        compose.onAllNodesWithText("Hoy").assertCountEquals(2)
    }

    @Test
    fun csvExportImportAndRefusal() {
        val dir = compose.activity.cacheDir
        compose.pestana("Agenda")
        compose.onNodeWithContentDescription("CSV").performClick()
        val out = File(dir, "out.csv")
        compose.elegir(out, Intent.ACTION_CREATE_DOCUMENT)
        compose.onNodeWithText("Agenda exportada").assertExists()
        val lines = out.readLines()
        // The header starts with a byte order mark. The 19 lines are that header plus one line per
        // event of the default agenda, which SettingsTest counts as 18.
        assertEquals("\uFEFFtitulo,tipo,hora,dias,minutos,enlace", lines[0])
        assertEquals(19, lines.size)

        // The import must handle semicolon separators, accented headers, a 12-hour time and a
        // quoted title that holds a semicolon; for example, 7:05 PM becomes 19:05.
        val csv = File(dir, "in.csv").apply { writeText("Título;Hora;Días\nCorrer;7:05 PM;L X V\n\"Leer; poco\";06:00;L X V\n") }
        compose.onNodeWithContentDescription("Importar").performClick()
        compose.elegir(csv, Intent.ACTION_OPEN_DOCUMENT)
        compose.onNodeWithText("Agenda importada: 2 eventos").assertExists()
        compose.onNodeWithText("06:00 · Leer; poco").assertExists()
        compose.onNodeWithText("19:05 · Correr").assertExists()
        // The import replaces the agenda rather than adding to it.
        assertEquals(2, Agenda.eventos(compose.activity).size)

        compose.onNodeWithContentDescription("Importar").performClick()
        // A file without a hora column is refused, and the two imported events stay.
        compose.elegir(File(dir, "bad.csv").apply { writeText("titulo,dias\nX,L\n") }, Intent.ACTION_OPEN_DOCUMENT)
        compose.onNodeWithText("No entendí el archivo", substring = true).assertExists()
        assertEquals(2, Agenda.eventos(compose.activity).size)

        compose.pestana("Hoy")
        // DayOfWeek values 1, 3 and 5 are Monday, Wednesday and Friday, the days "L X V" gave
        // Correr, so Hoy lists it only on those days.
        val toca = LocalDate.now().dayOfWeek.value in setOf(1, 3, 5)
        compose.onAllNodesWithText("Correr").assertCountEquals(if (toca) 1 else 0)
    }
}
