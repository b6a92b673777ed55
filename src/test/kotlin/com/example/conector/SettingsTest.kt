/*
 * Tests the Ajustes tab and the helpers behind it against a FakeHealthConnectClient that starts
 * with no Health Connect permission granted. The fake is put in Health.cliente before the activity
 * launches and cleared after each test. As a result, the app reads weight, height, eaten and
 * burned energy from it only once a test grants Health.PERMISOS. Screen tests type profile values,
 * flip switches, and answer permission and document-picker screens with the MainActivityTest
 * helpers. The remaining tests call Respaldo, computeBalance and objetivoDelDia directly to check
 * backup round trips and the daily calorie goal.
 */
package com.example.conector

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.units.*
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    /**
     * grantAll = false keeps every permission denied until a test calls grantPermissions, so a
     * test can see the app both before and after access.
     */
    private val permisos = FakePermissionController(grantAll = false)
    private val fake = FakeHealthConnectClient(permissionController = permisos)

    init {
        // Set in the constructor, which runs before the rule launches MainActivity, so the app
        // picks up the fake at startup.
        Health.cliente = fake
        Agenda.recargar() // before the rule starts the app
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx get() = compose.activity

    @After
    fun stop() = run { Health.cliente = null }

    private fun field(label: String) = compose.onNodeWithText(label)
    private fun tap(t: String) = field(t).performClick()
    /**
     * Matches the toggleable node inside the row that carries the label, not the label text
     * itself.
     */
    private fun switchOf(row: String) = compose.onNode(isToggleable() and hasAnyAncestor(hasText(row)))

    /** Answers the latest permission request as Android would; returns what was asked. */
    private fun answerPermissions(p: Set<String>, granted: Boolean): Set<String> {
        // This is the prefix of the platform's permission-request extras. A result of 0 is
        // PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        val n = "android.content.pm.extra.REQUEST_PERMISSIONS_"
        // The returned names come from the intent the app started, so the caller sees exactly
        // which permissions were requested.
        return compose.responder(Intent().putExtra(n + "NAMES", p.toTypedArray())
            .putExtra(n + "RESULTS", IntArray(p.size) { if (granted) 0 else -1 }))
            .getStringArrayExtra(n + "NAMES")!!.toSet()
    }

    private fun typeProfile(vararg v: Pair<String, String>) = v.forEach { (l, t) -> field(l).performTextReplacement(t) }

    @Test
    fun profileGivesBmrAndSurvivesRecreate() {
        compose.pestana("Ajustes")
        val perfil = listOf("Peso (kg)" to "70", "Estatura (cm)" to "175", "Edad" to "30", "Sexo (H/M)" to "H")
        typeProfile(*perfil.toTypedArray())
        // 70 kg, 175 cm, 30 years and H give the 1648.75 that computeBalance yields below; the
        // screen shows it rounded to 1649.
        field("Tu gasto basal (TMB): 1649 kcal al día").assertExists()
        // Recreating the activity checks that the fields reload from saved prefs rather than
        // surviving only in composition state.
        compose.activityRule.scenario.recreate()
        for ((l, t) in perfil) field(l).assertTextContains(t)
    }

    @Test
    fun healthConnectRowSyncsWeightAndHeightOncePermitted() {
        // Timestamped a minute in the past, so the records fall before now when the app reads
        // them.
        val t = Instant.now().minusSeconds(60)
        runBlocking {
            fake.insertRecords(listOf(
                WeightRecord(t, null, Mass.kilograms(72.5), Metadata.manualEntry()),
                HeightRecord(t, null, Length.meters(1.8), Metadata.manualEntry())))
        }
        // Android asks for notifications first; one permission request at a time.
        answerPermissions(setOf(Manifest.permission.POST_NOTIFICATIONS), false)
        compose.pestana("Ajustes")
        switchOf("Health Connect").assertIsOff()
        // Nothing syncs while access is missing.
        assertEquals("", Prefs.profile(ctx, "peso"))
        // Granted in the fake before the tap, so the permission check after the answered request
        // finds access.
        permisos.grantPermissions(Health.PERMISOS)
        tap("Health Connect")
        // On Android 14+ the contract asks through requestPermissions.
        assertEquals(Health.PERMISOS, answerPermissions(Health.PERMISOS, true))
        // The sync runs asynchronously. The 1.8 m height arrives as 180 cm, and the test waits up
        // to 5 s for it.
        compose.waitUntil(5_000) { runCatching { field("Estatura (cm)").assertTextContains("180") }.isSuccess }
        switchOf("Health Connect").assertIsOn()
        field("Peso (kg)").assertTextContains("72.5")
    }

    @Test
    fun alarmAndSleepHoursPersist() {
        compose.pestana("Ajustes")
        compose.bajarA("Dormir")
        // The alarm starts on, so one click switches it off.
        switchOf("Despertarme con alarma").performClick()
        assertFalse(Prefs.alarmaOn(ctx))
        field("Inicio").performTextReplacement("23:15")
        field("Fin").performTextReplacement("07:00")
        assertEquals("23:15" to "07:00", Prefs.sleepStart(ctx) to Prefs.sleepEnd(ctx))
        // A lone "7" is not a valid HH:mm time. The field shows an error, and the saved start
        // stays 23:15.
        field("Inicio").performTextReplacement("7")
        field("Inicio").assert(keyIsDefined(SemanticsProperties.Error))
        assertEquals("23:15", Prefs.sleepStart(ctx))
        switchOf("Dormir").performClick()
        // Turning sleep off hides its time fields and saves the flag.
        field("Inicio").assertDoesNotExist()
        assertFalse(Prefs.sleepOn(ctx))
    }

    @Test
    fun backupExportRestoreAndRefusal() {
        Agenda.restablecer(ctx) // agenda.json exists, so the backup carries it
        compose.pestana("Ajustes")
        typeProfile("Peso (kg)" to "70")
        compose.bajarA("Exportar")
        tap("Exportar")
        val f = File(ctx.cacheDir, "r.json")
        compose.elegir(f, Intent.ACTION_CREATE_DOCUMENT)
        field("Respaldo guardado").assertExists()
        // Emptying the agenda and changing the weight after the export makes the restore visible.
        Agenda.guardar(ctx, emptyList())
        compose.bajarA("Peso (kg)")
        typeProfile("Peso (kg)" to "80")
        for ((file, said) in listOf(f to "Respaldo restaurado",
            File(ctx.cacheDir, "x.json").apply { writeText("{\"app\":\"Otra\",\"ajustes\":{}}") } to
                "Ese archivo no es un respaldo de Conector")) {
            compose.mainClock.advanceTimeBy(10_000) // the snackbar covers Restaurar
            compose.bajarA("Restaurar")
            tap("Restaurar")
            compose.elegir(file, Intent.ACTION_OPEN_DOCUMENT)
            field(said).assertExists()
            // 18 is the default agenda that restablecer wrote. It comes back with the restore and
            // is still there after the foreign file is refused.
            assertEquals(18, Agenda.eventos(ctx).size)
        }
        compose.bajarA("Peso (kg)")
        // The restore brought back the exported weight of 70 over the 80 typed later.
        field("Peso (kg)").assertTextContains("70")
    }

    @Test
    fun deviceAdminRowRemovesAdmin() {
        // Marks the app's admin component as active, so the row appears.
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(DeviceAdmin.componente(ctx))
        compose.pestana("Ajustes")
        compose.bajarA("Administrador del dispositivo")
        tap("Quitar")
        assertFalse(DeviceAdmin.activo(ctx))
        field("Administrador del dispositivo").assertDoesNotExist()
    }

    @Test
    fun respaldoRoundTripKeepsTypesAndFiles() {
        val p = ctx.getSharedPreferences("conector", Context.MODE_PRIVATE)
        // One key of every SharedPreferences type, including a long above the Int range, checks
        // that the backup keeps each value's type.
        p.edit().putString("s", "x").putBoolean("b", true).putInt("i", 3).putLong("l", 1L shl 40)
            .putFloat("f", 1.5f).putStringSet("set", setOf("a", "b")).commit()
        Agenda.guardar(ctx, listOf(Evento("e", "Leer", "habito", "21:30", setOf(1), 10)))
        File(ctx.filesDir, "alimentos_extra.csv").writeText("pan,250")
        val antes = p.all
        val texto = Respaldo.exportar(ctx)
        p.edit().clear().putString("otro", "y").commit()
        Agenda.guardar(ctx, emptyList())
        File(ctx.filesDir, "alimentos_extra.csv").writeText("")
        // Neither text that isn't JSON nor a backup naming another app may touch the stored prefs.
        assertFalse(Respaldo.importar(ctx, "no es json"))
        assertFalse(Respaldo.importar(ctx, texto.replace("\"Conector\"", "\"Otra\"")))
        assertEquals(mapOf("otro" to "y"), p.all)
        // A valid import replaces all prefs, so "otro" goes and the map equals the one saved
        // before the export.
        assertTrue(Respaldo.importar(ctx, texto))
        assertEquals(antes, p.all)
        assertEquals("Leer", Agenda.eventos(ctx).single().titulo)
        assertEquals("pan,250", File(ctx.filesDir, "alimentos_extra.csv").readText())
    }

    @Test
    fun balanceUsesHealthConnectOnlyWithPermissionsAndGoalHasBmrFloor() = runBlocking {
        val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        // The records span the first second of today, clamped to now so their end is never in the
        // future.
        val end = minOf(start.plusSeconds(1), Instant.now())
        fake.insertRecords(listOf(
            NutritionRecord(startTime = start, startZoneOffset = null, endTime = end, endZoneOffset = null,
                energy = Energy.kilocalories(500.0), metadata = Metadata.manualEntry()),
            ActiveCaloriesBurnedRecord(start, null, end, null, Energy.kilocalories(300.0), Metadata.manualEntry())))
        Prefs.saveFood(ctx, listOf(Registro("pan", 200, "desayuno", "08:00")))
        for ((k, v) in listOf("peso" to "70", "estatura" to "175", "edad" to "30", "sexo" to "H")) Prefs.setProfile(ctx, k, v)
        // Without permission, the Health Connect energy is ignored: the 200 kcal eaten comes only
        // from the local food log, and the flag is false.
        assertEquals(Balance(200, 0.0, 0.0, 1648.75, false), computeBalance(ctx))
        permisos.grantPermissions(Health.PERMISOS)
        val b = computeBalance(ctx)
        assertEquals(Balance(200, 500.0, 300.0, 1648.75, true), b)
        // spent = 1648.75 × 1.2 + 300 = 2278.5; BAJAR keeps 80 %, MUSCULO adds 10 %
        assertEquals(1822.8, objetivoDelDia(ctx, b)!!, 0.01)
        Entreno.setMeta(ctx, MetaEjercicio.MUSCULO)
        assertEquals(2506.35, objetivoDelDia(ctx, b)!!, 0.01)
        Entreno.setMeta(ctx, MetaEjercicio.BAJAR)
        // With a BMR of 2000 and nothing burned, 2000 × 1.2 × 0.8 = 1920 would fall under the BMR,
        // so the goal is held at 2000.
        assertEquals(2000.0, objetivoDelDia(ctx, Balance(0, 0.0, 0.0, 2000.0, false))!!, 0.01)
        // With no BMR there is no goal.
        assertNull(objetivoDelDia(ctx, Balance(0, 0.0, 0.0, null, false)))
    }
}
