/*
 * Reads exercise, nutrition, active-calorie, weight and height records from Health Connect and
 * reduces each kind to one number for the rest of the app. Every reader goes through client, which
 * uses the settable cliente when present and otherwise the phone's client, and then through leer,
 * which fetches one record type over a time range. Daily totals cover local midnight up to now,
 * while weight and height take the newest record before now. All access is read-only, and PERMISOS
 * is the set the app asks for and checks against.
 */
package com.example.conector

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.reflect.KClass

/** Lecturas de Health Connect: solo lectura, con los permisos de PERMISOS. */
object Health {
    /**
     * One read permission per record type read below, and MainActivity launches its permission
     * request with this same set, so a new reader needs its type added here.
     */
    val PERMISOS = setOf(
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(NutritionRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(HeightRecord::class),
    )

    /** El cliente que se usa; null = el de Health Connect del teléfono. */
    internal var cliente: HealthConnectClient? = null

    /**
     * Resolved on every call, so setting cliente takes effect on the next read.
     */
    private fun client(ctx: Context) = cliente ?: HealthConnectClient.getOrCreate(ctx)

    /**
     * True only when every permission in PERMISOS is granted; a partial grant gives false.
     */
    suspend fun hasPermissions(ctx: Context): Boolean =
        client(ctx).permissionController.getGrantedPermissions().containsAll(PERMISOS)

    /**
     * Generic over the record type, so each caller gets typed records back, for example
     * List<WeightRecord>.
     */
    private suspend fun <T : Record> leer(ctx: Context, tipo: KClass<T>, rango: TimeRangeFilter): List<T> =
        client(ctx).readRecords(ReadRecordsRequest(tipo, rango)).records

    /** Desde las 0 h de hoy hasta ahora. */
    private fun hoy() = TimeRangeFilter.between(
        LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant(), Instant.now())

    /**
     * Each session is cut to whole minutes before summing: sessions of 10 min 50 s and 5 min 30 s
     * give 10 + 5 = 15.
     */
    suspend fun exerciseMinutesToday(ctx: Context): Long =
        leer(ctx, ExerciseSessionRecord::class, hoy()).sumOf { Duration.between(it.startTime, it.endTime).toMinutes() }

    /**
     * Records with no energy value count as 0 kcal.
     */
    suspend fun nutritionCaloriesToday(ctx: Context): Double =
        leer(ctx, NutritionRecord::class, hoy()).sumOf { it.energy?.inKilocalories ?: 0.0 }

    suspend fun activeCaloriesToday(ctx: Context): Double =
        leer(ctx, ActiveCaloriesBurnedRecord::class, hoy()).sumOf { it.energy.inKilocalories }

    /**
     * Newest by record time, or null when no weight was ever recorded.
     */
    suspend fun latestWeightKg(ctx: Context): Double? =
        leer(ctx, WeightRecord::class, TimeRangeFilter.before(Instant.now())).maxByOrNull { it.time }?.weight?.inKilograms

    /**
     * Converts meters to centimeters, so 1.72 m gives 172.0.
     */
    suspend fun latestHeightCm(ctx: Context): Double? =
        leer(ctx, HeightRecord::class, TimeRangeFilter.before(Instant.now())).maxByOrNull { it.time }?.height?.inMeters?.times(100)
}
