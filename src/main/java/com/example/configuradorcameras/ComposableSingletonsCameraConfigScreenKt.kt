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
 * Each val here is a composable lambda built once and shared, so every caller passes the same
 * instance and Compose can skip recomposing slots whose content never changes. None of these
 * capture state. Anything that needs runtime values must stay at the call site, or it would freeze
 * the first value seen.
 */
internal object `ComposableSingletons$CameraConfigScreenKt` {
  /**
   * RowScope.() -> Unit values fit the content slot of Material 3 buttons, where children are laid
   * out in a row. Plain () -> Unit values fit label, title, text and icon slots.
   */
  internal val `lambda$_2080929162`: @Composable RowScope.() -> Unit = {
        Text(text = "Atualizar agora")
    }
  internal val `lambda$_1654374664`: @Composable RowScope.() -> Unit = {
        Text(text = "Depois")
    }
  /**
   * This is a title slot. It uses the titleMedium style so that dialog headers match each other.
   */
  internal val `lambda$1061916349`: @Composable () -> Unit = {
        Text(text = "Nova versão disponível", style = MaterialTheme.typography.titleMedium)
    }
  internal val `lambda$1067497621`: @Composable RowScope.() -> Unit = {
        Text(text = "Entendi")
    }
  internal val `lambda$_69448654`: @Composable RowScope.() -> Unit = {
        Text(text = "Abrir Wi-Fi")
    }
  internal val `lambda$_79042892`: @Composable RowScope.() -> Unit = {
        Text(text = "Atualizar")
    }
  /**
   * "Cancelar" appears in several separate lambdas (here and in two others). Editing one dialog's
   * label does not change the others.
   */
  internal val `lambda$347511606`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }
  internal val `lambda$_1231164677`: @Composable () -> Unit = {
        Text(
            text = "Atualizar firmware ExemploCam",
            style = MaterialTheme.typography.titleMedium
        )
    }
  internal val `lambda$_1225583405`: @Composable RowScope.() -> Unit = {
        Text(text = "Sim, reiniciar")
    }
  internal val `lambda$_799028907`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }
  internal val `lambda$1917262106`: @Composable () -> Unit = {
        Text(
            text = "Reiniciar câmera",
            style = MaterialTheme.typography.titleMedium
        )
    }
  /**
   * This is dialog body text. It describes device behaviour (reboot over SSH, reconnecting,
   * holding power for 8 seconds). If the command or the reconnect flow changes, this wording must
   * change with it, because nothing links them.
   */
  internal val `lambda$_16944293`: @Composable () -> Unit = {
        Text(
            text = "Esta ação executa o comando reboot via SSH. Após o reinício, conecte-se novamente ao Wi-Fi da câmera e use o botão Reconectar do aplicativo. Se a câmera não possuir interruptor físico, mantenha o botão de ligar pressionado por 8 segundos para religá-la.",
            style = MaterialTheme.typography.bodyMedium
        )
    }
  internal val `lambda$1922843378`: @Composable RowScope.() -> Unit = {
        Text(text = "Sim, limpar")
    }
  internal val `lambda$_1945569420`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }
  internal val `lambda$770721593`: @Composable () -> Unit = {
        Text(
            text = "Limpar configurações da câmera",
            style = MaterialTheme.typography.titleMedium
        )
    }
  /**
   * This warns that sysupgrade -n discards settings. Keep it in step with the command the
   * clear-settings action actually sends.
   */
  internal val `lambda$_1163484806`: @Composable () -> Unit = {
        Text(
            text = "Esta ação executa sysupgrade -n via SSH. A câmera será reiniciada e perderá as configurações atuais. Deseja continuar?",
            style = MaterialTheme.typography.bodyMedium
        )
    }
  internal val `lambda$_1217404712`: @Composable () -> Unit = {
        Text(text = "Endereço IP")
    }
  internal val `lambda$435709377`: @Composable () -> Unit = {
        Text(text = "OSD 1 (ponto)")
    }
  internal val `lambda$_1520437536`: @Composable () -> Unit = {
        Text(text = "OSD 2 (câmera)")
    }
  /**
   * The 4.dp end padding on the icon separates it from the following Text inside the button's row.
   * The icon has no contentDescription because the Text next to it already names the action for
   * accessibility.
   */
  internal val `lambda$_2109374969`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Aplicar Configurações")
    }
  /**
   * This icon stands alone with no Text beside it, so its contentDescription is the only
   * accessible label and must stay non-null.
   */
  internal val `lambda$_1678706192`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Atualizar imagem"
        )
    }
  internal val `lambda$_776952415`: @Composable () -> Unit = {
        Text(text = "Senha de administrador")
    }
  internal val `lambda$_74536437`: @Composable RowScope.() -> Unit = {
        Text(text = "Desbloquear")
    }
  internal val `lambda$1655239185`: @Composable RowScope.() -> Unit = {
        Text(text = "Bloquear")
    }
  internal val `lambda$_1991237000`: @Composable () -> Unit = {
        Text(text = "Endereço IP da câmera")
    }
  internal val `lambda$514129953`: @Composable () -> Unit = {
        Text(text = "Tempo Wi-Fi (s)")
    }
  internal val `lambda$1960327522`: @Composable RowScope.() -> Unit = {
        Text(text = "Aplicar tempo Wi-Fi")
    }
  internal val `lambda$865439360`: @Composable () -> Unit = {
        Text(text = "SSID / UID")
    }
  internal val `lambda$1919082833`: @Composable () -> Unit = {
        Text(text = "FTR-")
    }
  internal val `lambda$1216545931`: @Composable RowScope.() -> Unit = {
        Text(text = "Aplicar SSID")
    }
  internal val `lambda$1816624388`: @Composable () -> Unit = {
        Text(text = "Bitrate personalizado (kbps)")
    }
  internal val `lambda$1567855338`: @Composable RowScope.() -> Unit = {
        Text(text = "Aplicar bitrate")
    }
  internal val `lambda$556787629`: @Composable () -> Unit = {
        Text(text = "FPS personalizado")
    }
  internal val `lambda$1919164745`: @Composable RowScope.() -> Unit = {
        Text(text = "Aplicar FPS")
    }
  internal val `lambda$_1264739132`: @Composable RowScope.() -> Unit = {
        Text(text = "Verificar atualizações")
    }
  /**
   * This has the same text as another "Atualizar agora" lambda but is a distinct instance for a
   * different slot.
   */
  internal val `lambda$_697298451`: @Composable RowScope.() -> Unit = {
        Text(text = "Atualizar agora")
    }
  internal val `lambda$_2024493144`: @Composable RowScope.() -> Unit = {
        Text(text = "Aplicar ajustes avançados")
    }
  internal val `lambda$1058561017`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.SystemUpdateAlt,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Iniciar atualização de firmware")
    }
  internal val `lambda$959193314`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.PowerSettingsNew,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Reiniciar câmera")
    }
  internal val `lambda$474248065`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.SettingsBackupRestore,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Limpar configurações da câmera")
    }
  /**
   * This has the same content as the refresh icon above but is a separate instance. Callers that
   * use one or the other will not share a lambda.
   */
  internal val `lambda$_463137083`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Atualizar imagem"
        )
    }
  internal val `lambda$2083028661`: @Composable RowScope.() -> Unit = {
        Text(text = "Armazenar resultado atual")
    }
  /**
   * Here the icon has its own contentDescription even though the Text repeats it, so screen
   * readers may announce "Voltar" twice. The AutoMirrored arrow flips in right-to-left layouts.
   */
  internal val `lambda$_864582871`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Voltar",
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Voltar")
    }
  internal val `lambda$_934837468`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Atualizar",
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Atualizar")
    }
  /**
   * This is an icon-only slot, and contentDescription is its sole accessible label.
   */
  internal val `lambda$967135626`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = "Abrir gravação"
        )
    }
  internal val `lambda$_2122317855`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.CameraAlt,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(text = "Capturar foto")
    }
}
