/*
 * Renders a device's history as a pull-to-refresh Compose list, with an alias-edit dialog and
 * one-shot toast messages. HistoryScreen collects DeviceHistoryViewModel.uiState with lifecycle
 * awareness and passes the State holder to HistoryListBuilder to fill a LazyColumn. HistoryHeader
 * draws a date row with an expand arrow, and HistoryContent draws one timeline entry whose icon
 * comes from getIconId. A non-null selectDeviceHistory in the state opens openAlertDialog, and a
 * non-null userMessage is shown as a Toast and then closeUserMessage is called.
 * playerScreenViewModel builds the view model through a Hilt entry point on the hosting activity,
 * and the last three helpers read and write Compose state values directly.
 */
package tw.com.galmevel.view.fragment

import android.app.Activity
import android.content.ContextWrapper
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dagger.hilt.android.EntryPointAccessors
import tw.com.galmevel.view.CardreaderActivity
import tw.com.galmevel.view.R
import tw.com.galmevel.view.Utility
import tw.com.galmevel.view.compose.DeviceHistoryUiState
import tw.com.galmevel.view.compose.DeviceHistoryViewModel
import tw.com.galmevel.view.data.DeviceHistory

/**
 * Lays out one entry as a timeline row: the time, the icon with a short line above and below it,
 * then the text and an optional subtext; onChildItemClick can only fire when the entry counts as
 * clickable.
 */
@Composable
internal fun HistoryContent(deviceHistory: DeviceHistory, onChildItemClick: () -> Unit) {
    val context = LocalContext.current
    val iconId = getIconId(deviceHistory)
    // An entry is clickable when its value contains ".c" or ".f", so "x.c1" qualifies and "x.d"
    // does not. The same flag drives both the underline and the clickable modifier, which keeps
    // appearance and behavior in step.
    val isClickable = deviceHistory.value.contains(".c") || deviceHistory.value.contains(".f")
    val timeText = Utility.get_formatted_text((deviceHistory.timestamp), "HH:mm")
    ConstraintLayout(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        // The subtext reference is only constrained in the branch where subtext is non-empty.
        val (time, icon, firstDivider, secondDivider, text, subtext) = createRefs()
        Text(
            text = timeText,
            modifier = Modifier
                .width(41.dp)
                .constrainAs(time) {
                    start.linkTo(parent.start)
                    top.linkTo(parent.top)
                    bottom.linkTo(parent.bottom)
                },
            color = Color.Black.copy(alpha = 0.54f),
            fontSize = 14.sp,
            fontFamily = FontFamily(
                Font(DeviceFontFamilyName("sans-serif-medium"), weight = FontWeight.Medium)
            ),
            textAlign = TextAlign.Center
        )
        Image(
            painter = painterResource(id = iconId),
            contentDescription = "",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .size(24.dp)
                .constrainAs(icon) {
                    // With 16dp above and below a 24dp icon, the row is at least 56dp tall unless
                    // the text needs more.
                    start.linkTo(time.end, margin = 16.dp)
                    top.linkTo(parent.top, margin = 16.dp)
                    bottom.linkTo(parent.bottom, margin = 16.dp)
                }
        )
        // A 10dp line centered on the icon and ending at its top. Together with the line below the
        // icon, it draws the timeline.
        Spacer(
            modifier = Modifier
                .width(2.dp)
                .height(10.dp)
                .background(Color.Black.copy(alpha = 0.12f))
                .constrainAs(firstDivider) {
                    start.linkTo(icon.start)
                    end.linkTo(icon.end)
                    bottom.linkTo(icon.top)
                }
        )
        // Horizontally centered on the icon and placed between the icon's bottom and the row's
        // bottom.
        Spacer(
            modifier = Modifier
                .width(2.dp)
                .background(Color.Black.copy(alpha = 0.12f))
                .constrainAs(secondDivider) {
                    start.linkTo(icon.start)
                    top.linkTo(icon.bottom)
                    end.linkTo(icon.end)
                    bottom.linkTo(parent.bottom)
                }
        )
        // An AnnotatedString lets the underline be applied as a span, so that only clickable
        // entries are underlined.
        val builder = AnnotatedString.Builder()
        builder.withStyle(
            style = SpanStyle(
                textDecoration = if (isClickable) {
                    TextDecoration.Underline
                } else {
                    TextDecoration.None
                }
            )
        ) { append(deviceHistory.text) }
        val underlinedText = builder.toAnnotatedString()
        // Without subtext, the text is centered vertically with 16dp margins. With subtext, the
        // text is pinned 10dp from the top and the subtext beneath it ends 10dp from the bottom.
        if (deviceHistory.subtext.isEmpty()) {
            Text(
                text = underlinedText,
                color = Color.Black.copy(alpha = 0.87f),
                fontSize = 16.sp,
                modifier = Modifier
                    .constrainAs(text) {
                        start.linkTo(icon.end, margin = 16.dp)
                        end.linkTo(parent.end, margin = 16.dp)
                        top.linkTo(parent.top, margin = 16.dp)
                        bottom.linkTo(parent.bottom, margin = 16.dp)
                        // fillToConstraints gives the text exactly the space between the icon and
                        // the parent end, minus margins, so long text wraps instead of
                        // overflowing.
                        width = Dimension.fillToConstraints
                    }
                    .clickable(enabled = isClickable, onClick = { onChildItemClick() }),
                textAlign = TextAlign.Left
            )
        } else {
            Text(
                text = underlinedText,
                color = Color.Black.copy(alpha = 0.87f),
                fontSize = 16.sp,
                modifier = Modifier
                    .constrainAs(text) {
                        start.linkTo(icon.end, margin = 16.dp)
                        end.linkTo(parent.end, margin = 16.dp)
                        top.linkTo(parent.top, margin = 10.dp)
                        width = Dimension.fillToConstraints
                    }
                    .clickable(enabled = isClickable, onClick = { onChildItemClick() }),
                textAlign = TextAlign.Left
            )
            Text(
                text = deviceHistory.subtext,
                color = Color.Black.copy(alpha = 0.54f),
                fontSize = 14.sp,
                modifier = Modifier
                    .constrainAs(subtext) {
                        // The subtext reuses the text's start and end, so both share one column
                        // width.
                        start.linkTo(text.start)
                        top.linkTo(text.bottom)
                        end.linkTo(text.end)
                        bottom.linkTo(parent.bottom, margin = 10.dp)
                        width = Dimension.fillToConstraints
                    },
                textAlign = TextAlign.Left
            )
        }
    }
}

/**
 * Tapping anywhere on the white row calls onClick. The expanded flag only picks the arrow
 * direction and whether the bottom divider is drawn.
 */
@Composable
internal fun HistoryHeader(date: String, expanded: Boolean, onClick: () -> Unit) {
    val context = LocalContext.current
    val galmevelBlue = Color(context.resources.getColor(R.color.galmevel_blue))
    ConstraintLayout(
        modifier = Modifier
            .background(Color.White)
            .fillMaxWidth()
            .clickable(onClick = { onClick() })
    ) {
        val (text, divider, arrow) = createRefs()
        Text(
            text = date,
            modifier = Modifier
                .fillMaxWidth()
                .constrainAs(text) {
                    start.linkTo(parent.start, margin = 16.dp)
                    top.linkTo(parent.top, margin = 18.dp)
                    bottom.linkTo(parent.bottom, margin = 18.dp)
                },
            color = galmevelBlue,
            fontSize = 14.sp
        )
        // The 1dp divider, inset 16dp from the start, is drawn only while the header is collapsed.
        if (!expanded) {
            Spacer(
                modifier = Modifier
                    .height(1.dp)
                    .background(Color.Black.copy(alpha = 0.1f))
                    .constrainAs(divider) {
                        start.linkTo(parent.start, margin = 16.dp)
                        end.linkTo(parent.end)
                        bottom.linkTo(parent.bottom)
                        width = Dimension.fillToConstraints
                    }
            )
        }
        // Up arrow when expanded, down arrow when collapsed.
        val arrowRes = if (expanded) R.drawable.ic_expand_arrow_up else R.drawable.ic_expand_arrow_down
        Image(
            painter = painterResource(id = arrowRes),
            contentDescription = "",
            colorFilter = ColorFilter.tint(Color.Black.copy(alpha = 0.54f)),
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .size(24.dp)
                .constrainAs(arrow) {
                    top.linkTo(parent.top)
                    end.linkTo(parent.end, margin = 16.dp)
                    bottom.linkTo(parent.bottom)
                }
        )
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun HistoryScreen(viewModel: DeviceHistoryViewModel) {
    // The State holder is kept as well as the delegated value, because HistoryListBuilder receives
    // the holder itself while this function reads uiState directly.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    // The spinner follows isLoading, and a completed pull calls viewModel.reload.
    val pullRefreshState = rememberPullRefreshState(uiState.isLoading, viewModel::reload)
    Scaffold { paddingValues: PaddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pullRefresh(pullRefreshState)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = paddingValues
            ) {
                // A header per date and, while that date is expanded, one item per history entry.
                with(HistoryListBuilder(uiStateHolder, viewModel)) { populate() }
            }
            // Declared after the LazyColumn inside the Box, so it draws on top of the list at the
            // top center.
            PullRefreshIndicator(
                refreshing = uiState.isLoading,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter)
            )
            // The dialog stays in composition for as long as selectDeviceHistory is non-null.
            if (uiState.selectDeviceHistory != null) {
                openAlertDialog(viewModel)
            }
            // userMessage holds a string resource id, as getString(it) requires. closeUserMessage
            // is called immediately after the Toast is shown.
            uiState.userMessage?.let {
                val dialogContext = LocalContext.current
                Toast.makeText(dialogContext, dialogContext.getString(it), Toast.LENGTH_SHORT).show()
                viewModel.closeUserMessage()
            }
        }
    }
}

/**
 * Maps the entry's icon key to a drawable. "keycard" gives the card icon, "code" the change-code
 * icon, and "lock" as well as any unknown key, for example "fingerprint", gives the door-lock
 * icon.
 */
@Composable
fun getIconId(deviceHistory: DeviceHistory): Int {
    return when (deviceHistory.icon) {
        "unlock" -> R.drawable.ic_door_unlock
        "lock" -> R.drawable.ic_door_lock
        "code" -> R.drawable.ic_change_code
        "keycard" -> R.drawable.ic_card_unlock
        else -> R.drawable.ic_door_lock
    }
}

/**
 * Dialog for editing the alias of the selected entry. Dismissing it calls closeDialog, and the
 * confirm and cancel buttons use ConfirmEditAction and CloseDialogAction.
 */
@Composable
fun openAlertDialog(viewModel: DeviceHistoryViewModel) {
    val context = LocalContext.current
    val galmevelBlue = Color(context.resources.getColor(R.color.galmevel_blue))
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The typed alias starts empty each time the dialog enters composition. The same MutableState
    // object goes to both ConfirmEditAction and AliasChangeHandler, so the confirm action sees
    // what the field edits.
    val aliasState = remember { mutableStateOf("") }
    val alias by aliasState
    AlertDialog(
        onDismissRequest = { viewModel.closeDialog() },
        confirmButton = {
            TextButton(onClick = ConfirmEditAction(viewModel, aliasState)) {
                with(EditButtonLabel(context, galmevelBlue)) { Content() }
            }
        },
        dismissButton = {
            TextButton(onClick = CloseDialogAction(viewModel)) {
                with(CancelButtonLabel(context, galmevelBlue)) { Content() }
            }
        },
        title = {
            val type = if (uiState.selectDeviceHistory?.value?.contains(".c") == true) {
                context.getString(R.string.keycard)
            } else {
                context.getString(R.string.fingerprint)
            }
            // Fill the type and device name placeholders of the template
            Text(
                context.getString(R.string.edit_alias_template)
                    .replace("%type%", type)
                    .replace("%devicename%", uiState.deviceName)
            )
        },
        text = {
            Column {
                // A text of two spaces adds one line of vertical space above the input field.
                Text("  ")
                OutlinedTextField(
                    value = alias,
                    onValueChange = AliasChangeHandler(aliasState)::onAliasChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = "") },
                    colors = TextFieldDefaults.outlinedTextFieldColors(
                        focusedBorderColor = galmevelBlue,
                        unfocusedBorderColor = Color.Gray,
                        focusedLabelColor = galmevelBlue
                    )
                )
            }
        }
    )
}

/**
 * Obtains the screen's view model from the activity's Hilt entry point factory, parameterized with
 * deviceId and deviceName.
 */
@Composable
fun playerScreenViewModel(deviceId: String, deviceName: String): DeviceHistoryViewModel {
    // Requires LocalContext to be a ContextWrapper whose baseContext is an Activity. Any other
    // context makes one of the casts throw ClassCastException.
    val factory = EntryPointAccessors.fromActivity(
        (LocalContext.current as ContextWrapper).baseContext as Activity,
        CardreaderActivity.ViewModelFactoryProvider::class.java
    ).deviceHistoryViewModelFactory()
    // viewModel() returns the instance already stored in the current ViewModelStoreOwner if there
    // is one. The factory, and therefore deviceId and deviceName, only matter the first time it is
    // created.
    return viewModel(factory = DeviceHistoryViewModel.provideFactory(factory, deviceId, deviceName))
}

/**
 * Reads the current value of the state without property-delegate syntax.
 */
internal fun getUiStateValue(uiState: State<DeviceHistoryUiState>): DeviceHistoryUiState = uiState.value

/**
 * Returns the string currently held by the MutableState.
 */
internal fun getStringValue(state: MutableState<String>): String = state.value

/**
 * Writing the value invalidates every composable that reads this state, so they recompose with the
 * new string.
 */
internal fun setStringValue(state: MutableState<String>, value: String) {
    state.value = value
}
