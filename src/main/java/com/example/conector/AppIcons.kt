/*
 * Collects the rounded Material icons the app uses under one object, so screens write
 * AppIcons.Delete or AppIcons.Hoy instead of importing each icon. The last five serve as the
 * bottom-bar tab icons; the rest are for actions.
 */
package com.example.conector

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Today
import androidx.compose.material.icons.rounded.Upload

/** Íconos de la app en un solo lugar. */
object AppIcons {
    val Add = Icons.Rounded.Add
    val Delete = Icons.Rounded.Delete
    val FileDownload = Icons.Rounded.FileDownload
    val Upload = Icons.Rounded.Upload
    val Search = Icons.Rounded.Search
    /**
     * Named after the tabs Hoy, Comida, Entrena, Agenda and Ajustes, and MainActivity pairs each
     * one with its tab title.
     */
    val Hoy = Icons.Rounded.Today
    val Comida = Icons.Rounded.Restaurant
    val Entrena = Icons.Rounded.FitnessCenter
    val Agenda = Icons.Rounded.CalendarMonth
    val Ajustes = Icons.Rounded.Settings
}
