/*
 * Holds the fixed Portuguese labels, titles, body texts and icon-plus-text rows for a camera
 * configuration screen, each as a ready-made composable lambda. Lambdas with a RowScope receiver
 * have the shape of Material 3 button content, and plain lambdas fit dialog title and text slots
 * or text-field label, placeholder and prefix slots. Nothing here holds state or takes parameters,
 * so every slot always draws the same content. Any text that changes at runtime has to come from
 * elsewhere.
 */
package com.example.configuradorcameras

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SettingsBackupRestore
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The properties of an object are initialized once, so every caller gets the same lambda instance
 * on each recomposition instead of building a new one.
 */
internal object CameraConfigScreenSlots {
  /**
   * The RowScope receiver limits these lambdas to row-based content such as a button body; calling
   * one outside a RowScope does not compile.
   */
  internal val updatePromptConfirmButton: @Composable RowScope.() -> Unit = {
        Text(text = "Atualizar agora")
    }
  internal val updatePromptLaterButton: @Composable RowScope.() -> Unit = {
        Text(text = "Depois")
    }
  /**
   * The style comes from the MaterialTheme in effect where the lambda is invoked, so the title
   * follows the surrounding theme.
   */
  internal val updatePromptTitle: @Composable () -> Unit = {
        Text(text = "Nova versão disponível", style = MaterialTheme.typography.titleMedium)
    }
  internal val statusDialogConfirmButton: @Composable RowScope.() -> Unit = {
        Text(text = "Entendi")
    }
  internal val openWifiSettingsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Abrir Wi-Fi")
    }
  internal val firmwareInfoConfirmButton: @Composable RowScope.() -> Unit = {
        Text(text = "Atualizar")
    }
  internal val firmwareInfoCancelButton: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }
  /**
   * The camera model name is written into this string, so a different model needs a different
   * title here.
   */
  internal val firmwareInfoTitle: @Composable () -> Unit = {
        Text(
            text = "Atualizar firmware ExemploCam",
            style = MaterialTheme.typography.titleMedium
        )
    }
  internal val rebootConfirmButton: @Composable RowScope.() -> Unit = {
        Text(text = "Sim, reiniciar")
    }
  internal val rebootCancelButton: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }
  internal val rebootTitle: @Composable () -> Unit = {
        Text(
            text = "Reiniciar câmera",
            style = MaterialTheme.typography.titleMedium
        )
    }
  /**
   * This text names the SSH reboot command and tells the user to reconnect to Wi-Fi and press the
   * reconnect button. It must stay in step with what the confirmed action does and with the labels
   * of those controls.
   */
  internal val rebootText: @Composable () -> Unit = {
        Text(
            text = "Esta ação executa o comando reboot via SSH. Após o reinício, conecte-se novamente ao Wi-Fi da câmera e use o botão Reconectar do aplicativo. Se a câmera não possuir interruptor físico, mantenha o botão de ligar pressionado por 8 segundos para religá-la.",
            style = MaterialTheme.typography.bodyMedium
        )
    }
  internal val clearConfigConfirmButton: @Composable RowScope.() -> Unit = {
        Text(text = "Sim, limpar")
    }
  internal val clearConfigCancelButton: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }
  internal val clearConfigTitle: @Composable () -> Unit = {
        Text(
            text = "Limpar configurações da câmera",
            style = MaterialTheme.typography.titleMedium
        )
    }
  /**
   * This warns that the camera is reset and loses its settings. Keep it accurate to the command
   * that runs on confirmation, because this text is the user's only notice before data loss.
   */
  internal val clearConfigText: @Composable () -> Unit = {
        Text(
            text = "Esta ação executa sysupgrade -n via SSH. A câmera será reiniciada e perderá as configurações atuais. Deseja continuar?",
            style = MaterialTheme.typography.bodyMedium
        )
    }
  internal val ipLabel: @Composable () -> Unit = {
        Text(text = "Endereço IP")
    }
  internal val osd1Label: @Composable () -> Unit = {
        Text(text = "OSD 1 (ponto)")
    }
  internal val osd2Label: @Composable () -> Unit = {
        Text(text = "OSD 2 (câmera)")
    }
  /**
   * The icon's contentDescription is null because the Text beside it already labels the button.
   * With a description, screen readers would read the label twice. The 4 dp end padding separates
   * the icon from the text.
   */
  internal val applyOsdButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Aplicar Configurações")
    }
  /**
   * This is an icon with no text beside it, so its contentDescription is the only label
   * accessibility services can read and must not be null.
   */
  internal val refreshImageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Atualizar imagem"
        )
    }
  internal val adminPasswordLabel: @Composable () -> Unit = {
        Text(text = "Senha de administrador")
    }
  internal val unlockButton: @Composable RowScope.() -> Unit = {
        Text(text = "Desbloquear")
    }
  internal val lockButton: @Composable RowScope.() -> Unit = {
        Text(text = "Bloquear")
    }
  internal val ipPlaceholder: @Composable () -> Unit = {
        Text(text = "Endereço IP da câmera")
    }
  internal val wifiTimeoutLabel: @Composable () -> Unit = {
        Text(text = "Tempo Wi-Fi (s)")
    }
  internal val applyWifiTimeoutButton: @Composable RowScope.() -> Unit = {
        Text(text = "Aplicar tempo Wi-Fi")
    }
  internal val ssidLabel: @Composable () -> Unit = {
        Text(text = "SSID / UID")
    }
  /**
   * Rendering this fixed prefix adds nothing to any field value. Code that needs the full SSID has
   * to add it to the value itself.
   */
  internal val ssidPrefix: @Composable () -> Unit = {
        Text(text = "FTR-")
    }
  internal val applySsidButton: @Composable RowScope.() -> Unit = {
        Text(text = "Aplicar SSID")
    }
  internal val bitrateCustomLabel: @Composable () -> Unit = {
        Text(text = "Bitrate personalizado (kbps)")
    }
  internal val applyBitrateButton: @Composable RowScope.() -> Unit = {
        Text(text = "Aplicar bitrate")
    }
  internal val fpsCustomLabel: @Composable () -> Unit = {
        Text(text = "FPS personalizado")
    }
  internal val applyFpsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Aplicar FPS")
    }
  internal val checkUpdatesButton: @Composable RowScope.() -> Unit = {
        Text(text = "Verificar atualizações")
    }
  /**
   * The label matches updatePromptConfirmButton, but the two are separate lambdas, so changing one
   * does not change the other.
   */
  internal val installUpdateButton: @Composable RowScope.() -> Unit = {
        Text(text = "Atualizar agora")
    }
  internal val applyAdvancedProfileButton: @Composable RowScope.() -> Unit = {
        Text(text = "Aplicar ajustes avançados")
    }
  /**
   * This follows the same decorative-icon pattern as applyOsdButton: a null description, padding
   * on the end side, and the text carries the meaning.
   */
  internal val firmwareUpdateButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.SystemUpdateAlt,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Iniciar atualização de firmware")
    }
  internal val rebootButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.PowerSettingsNew,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Reiniciar câmera")
    }
  internal val clearConfigButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.SettingsBackupRestore,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Limpar configurações da câmera")
    }
  /**
   * The content is identical to refreshImageIcon. It is kept as its own slot, so the two can
   * change independently.
   */
  internal val emptyImageRefreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Atualizar imagem"
        )
    }
  internal val storeResultButton: @Composable RowScope.() -> Unit = {
        Text(text = "Armazenar resultado atual")
    }
  /**
   * Unlike the other icon-and-text rows, this icon has its own description, "Voltar", even though
   * the text beside it says the same.
   */
  internal val recordingsUpButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Voltar",
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Voltar")
    }
  /**
   * Like recordingsUpButton, the icon repeats the visible text as its description, so both parts
   * of the row carry a label.
   */
  internal val recordingsRefreshButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Atualizar",
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Atualizar")
    }
  /**
   * This is an icon-only slot with a description, like refreshImageIcon. It has no RowScope
   * receiver, so it suits plain content slots, not button bodies.
   */
  internal val playRecordingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = "Abrir gravação"
        )
    }
  /**
   * This is the final icon-and-text button row. Its null description relies on the "Capturar foto"
   * text for accessibility.
   */
  internal val capturePhotoButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.CameraAlt,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Capturar foto")
    }
}
