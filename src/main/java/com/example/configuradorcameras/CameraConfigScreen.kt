/*
 * Renders the app's single screen from CameraConfigViewModel.uiState with Compose.
 * CameraConfigScreen collects the state and passes each snapshot to one private card function per
 * section; the cards read fields from it and forward clicks and edits to view-model methods. Apart
 * from the admin password field, the decoded image and scroll positions, no card keeps state of
 * its own, so input fields show exactly what the view model holds. Dialogs shows every dialog
 * whose show flag is set. The status card and status dialog share MessageArea and
 * statusCardVisuals, so for the same state they show the same title, icon and colours.
 */
package com.example.configuradorcameras

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Icon, colours and title for the status card and status dialog, picked by statusCardVisuals from
 * error, loading and connection state.
 */
private data class StatusCardVisuals(
    val icon: ImageVector,
    val containerColor: Color,
    val contentColor: Color,
    val title: String
)

/**
 * Status word, colours and icon for one operation step, picked by operationStepVisuals from its
 * result.
 */
private data class OperationStepVisuals(
    val statusText: String,
    val containerColor: Color,
    val contentColor: Color,
    val icon: ImageVector
)

/**
 * The whole app: one scrolling column of cards plus the dialogs the state asks for.
 *
 * The fixed texts and icons of its labels, buttons and dialogs are the shared lambdas of
 * [CameraConfigScreenSlots].
 *
 * [onCapturePhoto] opens the phone's camera; the activity owns the photo file and its result.
 */
@Composable
fun CameraConfigScreen(viewModel: CameraConfigViewModel, onCapturePhoto: () -> Unit = {}) {
    // Each new state recomposes the screen, and every card gets the same snapshot.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Keyed on the connection flag, so ensureRecordingsLoaded runs when the screen first appears
    // and again each time the camera connects or disconnects.
    LaunchedEffect(state.isCameraConnected) {
        viewModel.ensureRecordingsLoaded()
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        // safeDrawingPadding keeps the cards clear of system bars and cutouts; the single scroll
        // state scrolls all cards together, and all of them are composed at once.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            ConnectionCard(state, viewModel)
            StatusCard(state)
            ImageCard(state, viewModel)
            PhotoCard(state, onCapturePhoto)
            OsdCard(state, viewModel)
            WifiCard(state, viewModel)
            ImageOptionsCard(state, viewModel)
            VideoCard(state, viewModel)
            ReportsCard(state, viewModel)
            AppCard(state, viewModel, context)
            AdvancedCard(state, viewModel)
            // Cards appear top to bottom in this order, spaced 12 dp apart.
            RecordingsCard(state, viewModel, context)
        }
    }

    // Outside the Surface, since AlertDialogs open in their own window and take no space in the
    // column.
    Dialogs(state, viewModel, context)
}

/**
 * IP field and connect button. The label changes to reconnect once a camera is connected, but both
 * labels call connectToCamera.
 */
@Composable
private fun ConnectionCard(state: CameraConfigUiState, viewModel: CameraConfigViewModel) {
    SectionCard(title = "Conexão") {
        // The value comes from state, so each keystroke goes through updateIp before it appears;
        // the Uri keyboard only suggests characters and does not restrict them.
        OutlinedTextField(
            value = state.ip,
            onValueChange = { viewModel.updateIp(it) },
            label = CameraConfigScreenSlots.ipLabel,
            placeholder = CameraConfigScreenSlots.ipPlaceholder,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth().testTag("ipField")
        )
        Button(onClick = { viewModel.connectToCamera() }, modifier = Modifier.fillMaxWidth()) {
            Text(if (state.isCameraConnected) "Reconectar" else "Conectar")
        }
    }
}

/**
 * Summary card whose colours, icon and title follow statusCardVisuals: an error outranks loading,
 * which outranks connected.
 */
@Composable
private fun StatusCard(state: CameraConfigUiState) {
    val visuals = statusCardVisuals(state)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = visuals.containerColor,
            contentColor = visuals.contentColor
        )
    ) {
        Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Icon(imageVector = visuals.icon, contentDescription = null)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text = visuals.title, style = MaterialTheme.typography.titleMedium)
                // The 160 dp cap stops a long status text from pushing the other cards down; the
                // text scrolls inside the card instead, and the progress bar follows it.
                MessageArea(state, maxHeight = 160.dp) {
                    if (state.isLoading) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

@Composable
private fun ImageCard(state: CameraConfigUiState, viewModel: CameraConfigViewModel) {
    // Decoding is keyed on the array instance, so it runs again only when state holds a new array,
    // not on each recomposition. Bytes that do not decode give null, and the empty message shows
    // instead.
    val bitmap = remember(state.imageBytes) {
        state.imageBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    SectionCard(
        title = "Imagem da câmera",
        action = {
            IconButton(
                onClick = { viewModel.fetchCameraImage() },
                enabled = !state.isFetchingImage,
                content = CameraConfigScreenSlots.refreshImageIcon
            )
        }
    ) {
        // The bar sits above the current picture during a fetch, so the previous image stays
        // visible until new bytes arrive.
        if (state.isFetchingImage) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "Imagem da câmera",
                contentScale = ContentScale.FillWidth,
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            // With no image a second refresh button sits beside the message; like the header
            // button it is disabled while a fetch runs.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Nenhuma imagem carregada.", modifier = Modifier.weight(1f))
                IconButton(
                    onClick = { viewModel.fetchCameraImage() },
                    enabled = !state.isFetchingImage,
                    content = CameraConfigScreenSlots.emptyImageRefreshIcon
                )
            }
        }
    }
}

@Composable
private fun PhotoCard(state: CameraConfigUiState, onCapturePhoto: () -> Unit) {
    SectionCard(title = "Foto do local") {
        Button(
            onClick = onCapturePhoto,
            enabled = state.photoUploadState !is PhotoUploadState.Saving,
            modifier = Modifier.fillMaxWidth(),
            content = CameraConfigScreenSlots.capturePhotoButton
        )
        // Idle shows nothing; Success shows the state's own message, and Failure prefixes its
        // message with the failure text.
        val photoText = when (val photo = state.photoUploadState) {
            is PhotoUploadState.Idle -> null
            is PhotoUploadState.Capturing -> "Aguardando a câmera do aparelho..."
            is PhotoUploadState.Saving -> "Armazenando foto..."
            is PhotoUploadState.Success -> photo.message
            is PhotoUploadState.Failure -> "Falha na foto: ${photo.message}"
        }
        photoText?.let { Text(text = it) }
        state.lastUploadedPhotoAt?.let {
            // lastUploadedPhotoAt is epoch milliseconds, formatted in the device's time zone with
            // the pattern day/month/year and 24-hour time.
            val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            Text(text = "Última foto armazenada: ${formatter.format(Date(it))}")
        }
        // Locale.US forces a dot as decimal separator whatever the device language, e.g.
        // 12.3456789 shows as 12.345679; a null value shows as unavailable.
        Text(text = "Latitude: ${state.latitude?.let { "%.6f".format(Locale.US, it) } ?: "indisponível"}")
        Text(text = "Longitude: ${state.longitude?.let { "%.6f".format(Locale.US, it) } ?: "indisponível"}")
        // The azimuth is rounded to whole degrees, e.g. 359.6 shows as 360°.
        Text(text = "Bússola: ${state.compassAzimuth?.let { "%.0f°".format(Locale.US, it) } ?: "indisponível"}")
    }
}

@Composable
private fun OsdCard(state: CameraConfigUiState, viewModel: CameraConfigViewModel) {
    SectionCard(title = "Identificação (OSD)") {
        OutlinedTextField(
            value = state.osd1,
            onValueChange = { viewModel.updateOsd1(it) },
            label = CameraConfigScreenSlots.osd1Label,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = state.osd2,
            onValueChange = { viewModel.updateOsd2(it) },
            label = CameraConfigScreenSlots.osd2Label,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Shown only after a snapshot with an OSD template has been read from the camera.
        state.snapshot?.osdTemplate?.let { Text(text = "OSD atual na câmera: $it") }
        Button(
            onClick = { viewModel.applyAppDefaults() },
            modifier = Modifier.fillMaxWidth(),
            content = CameraConfigScreenSlots.applyOsdButton
        )
    }
}

@Composable
private fun WifiCard(state: CameraConfigUiState, viewModel: CameraConfigViewModel) {
    SectionCard(title = "Wi-Fi") {
        // The timeout is held as text, so empty or partial input reaches the view model as typed;
        // the number keyboard only hints at digits.
        OutlinedTextField(
            value = state.wifiTimeoutSeconds,
            onValueChange = { viewModel.updateWifiTimeoutInput(it) },
            label = CameraConfigScreenSlots.wifiTimeoutLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = { viewModel.applyWifiTimeout() },
            content = CameraConfigScreenSlots.applyWifiTimeoutButton
        )
        OutlinedTextField(
            value = state.ssid,
            onValueChange = { viewModel.updateSsidInput(it) },
            label = CameraConfigScreenSlots.ssidLabel,
            prefix = CameraConfigScreenSlots.ssidPrefix,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = { viewModel.applySsid() },
            content = CameraConfigScreenSlots.applySsidButton
        )
        // Shows what the camera last reported as saved, with '-' for a value it did not report.
        state.persistentConfig?.let {
            Text(
                text = "Salvo na câmera: SSID ${it.ssid ?: "-"}, Wi-Fi ${it.wifiTimeoutSeconds ?: "-"} s",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun ImageOptionsCard(state: CameraConfigUiState, viewModel: CameraConfigViewModel) {
    SectionCard(title = "Orientação da imagem") {
        SwitchRow(
            text = "Espelhar imagem" + unknownSuffix(state.mirror),
            checked = state.mirror == true,
            onCheckedChange = { viewModel.applyMirror(it) },
            tag = "mirrorSwitch"
        )
        SwitchRow(
            text = "Inverter imagem" + unknownSuffix(state.flip),
            checked = state.flip == true,
            onCheckedChange = { viewModel.applyFlip(it) },
            tag = "flipSwitch"
        )
    }
}

@Composable
private fun VideoCard(state: CameraConfigUiState, viewModel: CameraConfigViewModel) {
    SectionCard(title = "Vídeo") {
        // A null bitrate means the camera has not reported one yet and shows as unknown.
        Text(text = "Bitrate atual: ${state.videoBitrateKbps?.let { "$it kbps" } ?: "desconhecido"}")
        // Labels come from valueKbps, e.g. MEDIUM shows "1024 kbps", while CUSTOM, whose value is
        // null, shows the custom label.
        PresetSelector(
            options = BitratePreset.entries,
            selected = state.bitratePreset,
            valueOf = { it.valueKbps },
            unit = "kbps",
            onSelect = { viewModel.selectBitratePreset(it) }
        )
        // The field is composed only while CUSTOM is selected; its text lives in state, not in
        // this composable.
        if (state.bitratePreset == BitratePreset.CUSTOM) {
            OutlinedTextField(
                value = state.bitrateCustomValue,
                onValueChange = { viewModel.updateBitrateCustomInput(it) },
                label = CameraConfigScreenSlots.bitrateCustomLabel,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
        }
        Button(
            onClick = { viewModel.applyBitrate() },
            content = CameraConfigScreenSlots.applyBitrateButton
        )
        HorizontalDivider()
        Text(text = "FPS atual: ${state.videoFps?.toString() ?: "desconhecido"}")
        // FpsPreset.value plays the role of valueKbps here: null marks the custom entry.
        PresetSelector(
            options = FpsPreset.entries,
            selected = state.fpsPreset,
            valueOf = { it.value },
            unit = "fps",
            onSelect = { viewModel.selectFpsPreset(it) }
        )
        if (state.fpsPreset == FpsPreset.CUSTOM) {
            OutlinedTextField(
                value = state.fpsCustomValue,
                onValueChange = { viewModel.updateFpsCustomInput(it) },
                label = CameraConfigScreenSlots.fpsCustomLabel,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
        }
        Button(
            onClick = { viewModel.applyFps() },
            content = CameraConfigScreenSlots.applyFpsButton
        )
    }
}

@Composable
private fun ReportsCard(state: CameraConfigUiState, viewModel: CameraConfigViewModel) {
    SectionCard(title = "Registros") {
        Button(
            onClick = {
                viewModel.storeConfigurationResult(
                    message = listOfNotNull("Configuração da câmera ${state.ip}", state.statusMessage)
                        .joinToString("\n"),
                    rawSettingsJson = state.snapshot?.config?.toString()
                )
            },
            modifier = Modifier.fillMaxWidth(),
            content = CameraConfigScreenSlots.storeResultButton
        )
        Button(
            onClick = { viewModel.sendStoredNotifications() },
            enabled = !state.isSendingStoredNotifications,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The count is read from state, so the label shows the number the view model last
            // reported.
            Text(text = "Enviar notificações armazenadas (${state.storedNotificationCount})")
        }
        // The bar shows only while a send runs, during which the button is disabled.
        if (state.isSendingStoredNotifications) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun AppCard(state: CameraConfigUiState, viewModel: CameraConfigViewModel, context: Context) {
    val update = state.apkUpdateState
    SectionCard(title = "Aplicativo") {
        Text(text = "Versão ${state.appVersionName} (${state.appVersionCode})")
        val statusText = when (update.status) {
            ApkUpdateStatusType.IDLE -> null
            ApkUpdateStatusType.CHECKING -> "Verificando atualizações..."
            ApkUpdateStatusType.UP_TO_DATE -> "Aplicativo atualizado."
            ApkUpdateStatusType.AVAILABLE -> "Nova versão disponível: ${update.manifest?.versionName}"
            ApkUpdateStatusType.DOWNLOADING -> "Baixando atualização..."
            ApkUpdateStatusType.READY_TO_INSTALL -> "Atualização baixada."
            ApkUpdateStatusType.INSTALLING -> "Instalação em andamento."
            // A null errorMessage falls back to the generic unknown-error text.
            ApkUpdateStatusType.ERROR -> "Falha na atualização: ${update.errorMessage ?: "erro desconhecido"}"
        }
        statusText?.let { Text(text = it) }
        if (update.status == ApkUpdateStatusType.DOWNLOADING) {
            val percent = update.downloadProgressPercent
            // The integer percent drives a determinate bar, e.g. 37 gives 0.37; with no known
            // length the bar is indeterminate.
            if (percent != null) {
                LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
        // Disabled while checking or downloading, so this button cannot start a check during
        // another check or a transfer.
        Button(
            onClick = { viewModel.checkForAppUpdates(true) },
            enabled = update.status != ApkUpdateStatusType.CHECKING &&
                update.status != ApkUpdateStatusType.DOWNLOADING,
            content = CameraConfigScreenSlots.checkUpdatesButton
        )
        // The install button appears only in AVAILABLE; no state after it offers one here.
        if (update.status == ApkUpdateStatusType.AVAILABLE) {
            Button(
                onClick = { viewModel.downloadAndInstallUpdate(context) },
                content = CameraConfigScreenSlots.installUpdateButton
            )
        }
    }
}

@Composable
private fun AdvancedCard(state: CameraConfigUiState, viewModel: CameraConfigViewModel) {
    SectionCard(title = "Ajustes avançados") {
        if (!state.isOpenIpcUnlocked) {
            // rememberSaveable keeps typed text across configuration changes; the value lives only
            // in this branch, so it is dropped once the card unlocks.
            var password by rememberSaveable { mutableStateOf("") }
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = CameraConfigScreenSlots.adminPasswordLabel,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("adminPasswordField")
            )
            Button(
                onClick = {
                    viewModel.unlockOpenIpcSettings(password)
                    password = ""
                },
                content = CameraConfigScreenSlots.unlockButton
            )
        } else {
            OutlinedButton(
                onClick = { viewModel.lockOpenIpcSettings() },
                content = CameraConfigScreenSlots.lockButton
            )
            Text(text = "Firmware instalado: ${state.firmwareVersionCurrent ?: "desconhecido"}")
            Text(text = "Firmware recomendado: ${state.firmwareVersionTarget ?: "não definido"}")
            // Warning text in the error colour only when the state marks a firmware update as
            // recommended.
            if (state.isFirmwareUpdateRecommended) {
                Text(text = "Atualização de firmware recomendada.", color = MaterialTheme.colorScheme.error)
            }
            state.firmwareUpdatePromptMessage?.let { Text(text = it) }
            SwitchRow(
                text = "Watchdog especial" + unknownSuffix(state.watchdogSpecialEnabled),
                checked = state.watchdogSpecialEnabled == true,
                onCheckedChange = { viewModel.applyWatchdogSpecialMode(it) },
                tag = "watchdogSwitch"
            )
            Button(
                onClick = { viewModel.applyAdvancedVideoProfile() },
                modifier = Modifier.fillMaxWidth(),
                content = CameraConfigScreenSlots.applyAdvancedProfileButton
            )
            // Only asks for the information; the firmware update itself runs from the confirm
            // button of the firmware dialog.
            Button(
                onClick = { viewModel.requestFirmwareUpdateInfo() },
                modifier = Modifier.fillMaxWidth(),
                content = CameraConfigScreenSlots.firmwareUpdateButton
            )
            // The reboot itself runs only from the confirm button of the reboot dialog.
            OutlinedButton(
                onClick = { viewModel.requestCameraReboot() },
                modifier = Modifier.fillMaxWidth(),
                content = CameraConfigScreenSlots.rebootButton
            )
            // Clearing runs only from the confirm button of the clear-configuration dialog.
            OutlinedButton(
                onClick = { viewModel.requestClearCameraConfiguration() },
                modifier = Modifier.fillMaxWidth(),
                content = CameraConfigScreenSlots.clearConfigButton
            )
        }
    }
}

@Composable
private fun RecordingsCard(state: CameraConfigUiState, viewModel: CameraConfigViewModel, context: Context) {
    val recordings = state.recordingsState
    SectionCard(title = "Gravações") {
        // Each RecordingStatus value has its own sentence; there is no else branch.
        val recordingText = when (state.recordingStatus) {
            RecordingStatus.UNKNOWN -> "Status da gravação desconhecido."
            RecordingStatus.RECORDING -> "A câmera está gravando."
            RecordingStatus.NOT_RECORDING -> "A câmera não está gravando."
            RecordingStatus.ERROR -> "Erro ao verificar a gravação."
        }
        Text(text = recordingText)
        state.recordingStatusMessage?.let { Text(text = it, style = MaterialTheme.typography.bodySmall) }
        HorizontalDivider()
        Text(text = "Pasta: ${recordings.currentPath}", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { viewModel.navigateUpRecordings() },
                content = CameraConfigScreenSlots.recordingsUpButton
            )
            OutlinedButton(
                onClick = { viewModel.refreshRecordings() },
                content = CameraConfigScreenSlots.recordingsRefreshButton
            )
        }
        if (recordings.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        recordings.errorMessage?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        // The empty-folder text shows only after a load ended without error, so it never appears
        // during a load or beside an error.
        if (!recordings.isLoading && recordings.errorMessage == null && recordings.entries.isEmpty()) {
            Text(text = "Nenhuma gravação nesta pasta.")
        }
        // Entries are shown in the order the state holds them.
        recordings.entries.forEach { entry ->
            if (entry.isDirectory) {
                // The whole row takes the tap, with 12 dp vertical padding to enlarge the touch
                // area.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.enterRecordingDirectory(entry) }
                        .padding(vertical = 12.dp)
                ) {
                    Icon(imageVector = Icons.Filled.Folder, contentDescription = null)
                    Text(text = entry.name, modifier = Modifier.padding(start = 8.dp))
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Icon(imageVector = Icons.Filled.Videocam, contentDescription = null)
                    Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                        Text(text = entry.name)
                        // The size line is shown only for entries whose size is known.
                        entry.sizeBytes?.let { Text(text = formatBytes(it), style = MaterialTheme.typography.bodySmall) }
                    }
                    // When buildRecordingStreamUrl returns null the tap does nothing.
                    IconButton(
                        onClick = {
                            // Streams the file from the camera in whatever video player the phone has.
                            viewModel.buildRecordingStreamUrl(entry)?.let { url ->
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
                                )
                            }
                        },
                        content = CameraConfigScreenSlots.playRecordingIcon
                    )
                }
            }
        }
    }
}

@Composable
private fun Dialogs(state: CameraConfigUiState, viewModel: CameraConfigViewModel, context: Context) {
    if (state.showStatusDialog) {
        // The same visuals as StatusCard, so the dialog and the card agree on title and icon.
        val visuals = statusCardVisuals(state)
        AlertDialog(
            onDismissRequest = { viewModel.dismissStatusDialog() },
            icon = { Icon(imageVector = visuals.icon, contentDescription = null) },
            title = { Text(text = visuals.title) },
            text = {
                MessageArea(state, maxHeight = 360.dp) {
                    // Steps appear in list order below the status and error texts, followed by the
                    // progress bar while loading.
                    state.operationSteps.forEach { OperationStepRow(it) }
                    if (state.isLoading) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.dismissStatusDialog() },
                    content = CameraConfigScreenSlots.statusDialogConfirmButton
                )
            },
            dismissButton = if (state.showOpenWifiSettingsButton) {
                {
                    // Present only when showOpenWifiSettingsButton is set; otherwise dismissButton
                    // is null and the dialog shows a single button.
                    TextButton(
                        onClick = { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) },
                        content = CameraConfigScreenSlots.openWifiSettingsButton
                    )
                }
            } else {
                null
            }
        )
    }

    // The version name falls back to empty when no manifest is held.
    if (state.showUpdatePromptDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissUpdatePrompt() },
            title = CameraConfigScreenSlots.updatePromptTitle,
            text = {
                Text(
                    text = "A versão ${state.apkUpdateState.manifest?.versionName.orEmpty()} do aplicativo " +
                        "está disponível (instalada: ${state.appVersionName})."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.downloadAndInstallUpdate(context) },
                    content = CameraConfigScreenSlots.updatePromptConfirmButton
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.dismissUpdatePrompt() },
                    content = CameraConfigScreenSlots.updatePromptLaterButton
                )
            }
        )
    }

    // Monospace, height capped at 360 dp and scrollable, so long firmware details stay readable
    // inside the dialog.
    if (state.showFirmwareInfoDialog) {
        // Confirm closes the dialog first and then calls executeFirmwareUpdate with the context;
        // cancel and outside taps only close it.
        AlertDialog(
            onDismissRequest = { viewModel.dismissFirmwareInfoDialog() },
            title = CameraConfigScreenSlots.firmwareInfoTitle,
            text = {
                Text(
                    text = state.firmwareInfoText.orEmpty(),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.dismissFirmwareInfoDialog()
                        viewModel.executeFirmwareUpdate(context)
                    },
                    content = CameraConfigScreenSlots.firmwareInfoConfirmButton
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.dismissFirmwareInfoDialog() },
                    content = CameraConfigScreenSlots.firmwareInfoCancelButton
                )
            }
        )
    }

    // rebootCamera runs only from this confirm button; cancel and outside taps call the same
    // dismiss method.
    if (state.showRebootDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissCameraRebootConfirmation() },
            title = CameraConfigScreenSlots.rebootTitle,
            text = CameraConfigScreenSlots.rebootText,
            confirmButton = {
                TextButton(
                    onClick = { viewModel.rebootCamera() },
                    content = CameraConfigScreenSlots.rebootConfirmButton
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.dismissCameraRebootConfirmation() },
                    content = CameraConfigScreenSlots.rebootCancelButton
                )
            }
        )
    }

    // clearCameraConfiguration runs only from this confirm button; cancel and outside taps only
    // dismiss.
    if (state.showClearConfigDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissClearCameraConfirmation() },
            title = CameraConfigScreenSlots.clearConfigTitle,
            text = CameraConfigScreenSlots.clearConfigText,
            confirmButton = {
                TextButton(
                    onClick = { viewModel.clearCameraConfiguration() },
                    content = CameraConfigScreenSlots.clearConfigConfirmButton
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.dismissClearCameraConfirmation() },
                    content = CameraConfigScreenSlots.clearConfigCancelButton
                )
            }
        )
    }
}

/**
 * The status and error texts with [more] below them, in an area that scrolls to its end while the
 * view model asks for it (shouldScrollMessagesToBottom), as a download's progress text grows.
 */
@Composable
private fun MessageArea(state: CameraConfigUiState, maxHeight: Dp, more: @Composable ColumnScope.() -> Unit) {
    // Each MessageArea has its own scroll state, so the card and the dialog scroll independently.
    val scroll = rememberScrollState()
    // maxValue is known only after layout and grows with the text, so it is a key: each new
    // bottom is scrolled to while the view model asks for it.
    LaunchedEffect(state.shouldScrollMessagesToBottom, scroll.maxValue) {
        // While the flag is false the area stays where the user left it.
        if (state.shouldScrollMessagesToBottom) {
            // Animated to the current bottom; when added text raises maxValue, e.g. from 120 to
            // 180 px, the effect runs again and follows it.
            scroll.animateScrollTo(scroll.maxValue)
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.heightIn(max = maxHeight).verticalScroll(scroll)
    ) {
        // Status text comes first, then the error text, then the caller's extra content.
        state.statusMessage?.let { Text(text = it) }
        state.errorMessage?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        more()
    }
}

@Composable
private fun OperationStepRow(step: OperationStepStatus) {
    val visuals = operationStepVisuals(step.status)
    Surface(
        color = visuals.containerColor,
        contentColor = visuals.contentColor,
        shape = MaterialTheme.shapes.small,
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = visuals.icon, contentDescription = null)
            Column(modifier = Modifier.padding(start = 8.dp)) {
                Text(text = step.label, style = MaterialTheme.typography.bodyMedium)
                Text(
                    text = visuals.statusText + (step.message?.let { ": $it" } ?: ""),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * A card with a title row (and an optional action at its end) above [content].
 */
@Composable
private fun SectionCard(
    title: String,
    action: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The title takes the free width by weight, which pushes the optional action to the row's end.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                action?.invoke()
            }
            content()
        }
    }
}

@Composable
private fun SwitchRow(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, tag: String) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(text = text, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(tag))
    }
}

/**
 * One radio row a preset; the preset without a value is the custom one.
 */
@Composable
private fun <T : Enum<T>> PresetSelector(
    options: List<T>,
    selected: T,
    valueOf: (T) -> Int?,
    unit: String,
    onSelect: (T) -> Unit
) {
    // Each row is selectable with the radio-button role and the RadioButton has no onClick, so the
    // whole row handles taps and accessibility.
    options.forEach { preset ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .selectable(selected = preset == selected, role = Role.RadioButton, onClick = { onSelect(preset) })
        ) {
            RadioButton(selected = preset == selected, onClick = null)
            // The label is "<value> <unit>", e.g. "30 fps", or the custom text when valueOf
            // returns null.
            Text(text = valueOf(preset)?.let { "$it $unit" } ?: "Personalizado")
        }
    }
}

/**
 * Branch order sets precedence: a non-blank error wins even while loading, and a blank error
 * string counts as no error.
 */
@Composable
private fun statusCardVisuals(state: CameraConfigUiState): StatusCardVisuals {
    val colors = MaterialTheme.colorScheme
    return when {
        !state.errorMessage.isNullOrBlank() ->
            StatusCardVisuals(Icons.Filled.Error, colors.errorContainer, colors.onErrorContainer, "Erro")
        state.isLoading ->
            StatusCardVisuals(Icons.Filled.Sync, colors.secondaryContainer, colors.onSecondaryContainer, "Em andamento")
        state.isCameraConnected ->
            StatusCardVisuals(Icons.Filled.CheckCircle, colors.primaryContainer, colors.onPrimaryContainer, "Câmera conectada")
        else ->
            StatusCardVisuals(Icons.Filled.Info, colors.surfaceVariant, colors.onSurfaceVariant, "Câmera desconectada")
    }
}

@Composable
private fun operationStepVisuals(status: OperationStepResult): OperationStepVisuals {
    val colors = MaterialTheme.colorScheme
    return when (status) {
        OperationStepResult.PENDING ->
            OperationStepVisuals("Pendente", colors.surfaceVariant, colors.onSurfaceVariant, Icons.Filled.Schedule)
        OperationStepResult.RUNNING ->
            OperationStepVisuals("Em andamento", colors.secondaryContainer, colors.onSecondaryContainer, Icons.Filled.Sync)
        OperationStepResult.SUCCESS ->
            OperationStepVisuals("Concluído", colors.primaryContainer, colors.onPrimaryContainer, Icons.Filled.CheckCircle)
        OperationStepResult.ERROR ->
            OperationStepVisuals("Falhou", colors.errorContainer, colors.onErrorContainer, Icons.Filled.Error)
    }
}

/** Marks a setting the camera has not reported yet (null), as apart from "off". */
private fun unknownSuffix(value: Boolean?): String = if (value == null) " (não lido)" else ""
