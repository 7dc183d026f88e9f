/*
 * Backs a screen listing one device's history and renaming the fingerprint or keycard behind a
 * chosen record. reload fetches the last 30 days one day per request, stores each day's records in
 * historyByDate under a locale-formatted date, and calls rebuildItems after each successful day,
 * which turns the map into a flat list of headers and rows published through uiState.
 * expandedByDate keeps the user's open or closed choice per header across rebuilds and reloads.
 * updateAlias acts on the record chosen with openDialog. The instance is built through the
 * assisted Factory.
 */
package tw.com.galmevel.view.compose

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.skydoves.sandwich.ApiResponse
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import tw.com.galmevel.view.R
import tw.com.galmevel.view.GalmevelAPI
import tw.com.galmevel.view.UserData
import tw.com.galmevel.view.Utility
import tw.com.galmevel.view.compose.api.AliasAPI
import tw.com.galmevel.view.compose.api.DevicesHistoryAPI
import tw.com.galmevel.view.data.DeviceHistory

/**
 * deviceId and deviceName come from the caller through Factory. The APIs and the application
 * context are injected.
 */
class DeviceHistoryViewModel @AssistedInject internal constructor(
    @ApplicationContext val context: Context,
    @Assisted("deviceId") val deviceId: String,
    @Assisted("deviceName") val deviceName: String,
    val devicesHistoryAPI: DevicesHistoryAPI,
    val aliasAPI: AliasAPI
) : ViewModel() {
    /**
     * Single source of screen state. Every method changes it through update with copy, so fields
     * it does not touch are kept.
     */
    private val mutableUiState = MutableStateFlow(DeviceHistoryUiState())
    val uiState = mutableUiState.asStateFlow()
    /**
     * Keyed by the same formatted date string that reload builds, such as "Mar 05". It holds only
     * days that returned records, each list sorted newest first.
     */
    private val historyByDate = mutableMapOf<String, List<DeviceHistory>>()
    /**
     * Keyed by the header's display key, so today's entry is stored under the localized Today
     * text, not its date.
     */
    private val expandedByDate = mutableMapOf<String, Boolean>()

    /**
     * The first load starts as soon as the instance is created.
     */
    init {
        reload()
    }
    /**
     * Does nothing unless openDialog set a selection. A value containing ".f" goes to the
     * fingerprint endpoint, anything else to the keycard endpoint.
     */
    fun updateAlias(alias: String) {
        val data = uiState.value.selectDeviceHistory?.value?: return
        val id = parseDeviceNumber(data)
        val isFingerprint = data.contains(".f")
        val url = if (isFingerprint) {
            GalmevelAPI.get_restful_api_url("devices/$deviceId/fingerprint")
        } else {
            GalmevelAPI.get_restful_api_url("devices/$deviceId/keycard")
        }
        mutableUiState.update {
            it.copy(isLoading = true, userMessage = null)
        }
        viewModelScope.launch {
            val key = UserData.get_api_key()
            val json = JSONObject().put("id", id).put("alias", alias).toString()
            val result = if (isFingerprint) {
                aliasAPI.updateFingerprintAlias(
                    url = url,
                    apiKey = key,
                    aliasInfo = json
                )
            } else {
                aliasAPI.updateKeycardAlias(
                    url = url,
                    apiKey = key,
                    aliasInfo = json
                )
            }
            // A failure only raises the message. The list is not reloaded, so it keeps its current
            // entries either way.
            if (result is ApiResponse.Failure) {
                mutableUiState.update {
                    it.copy(userMessage = R.string.oops_something_error)
                }
            }
            mutableUiState.update {
                it.copy(isLoading = false)
            }
        }
    }

    fun openDialog(history: DeviceHistory) {
        mutableUiState.update {
            it.copy(selectDeviceHistory = history)
        }
    }
    // Takes the second dot-separated part, drops its first character and returns the number that follows, or "-1"
    fun parseDeviceNumber(on: String): String {
        // Example: "a.f12" splits to ["a","f12"] and gives "12". "a.fx" fails toInt and gives
        // "-1". A value with no dot also gives "-1".
        val parts = on.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
        if (parts.size > 1) {
            return try {
                val id = parts[1].substring(1)
                "" + id.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                "-1"
            }
        }
        return "-1"
    }
    fun closeUserMessage() {
        mutableUiState.update {
            it.copy(userMessage = null)
        }
    }
    fun closeDialog() {
        mutableUiState.update {
            it.copy(selectDeviceHistory = null)
        }
    }
    /**
     * Takes the text shown in the header, so toggling the Today header stores the choice under
     * that text.
     */
    fun setSelect(data: String, isExpanded: Boolean) {
        expandedByDate[data] = isExpanded
        rebuildItems()
    }
    // Newest day first; the first day is expanded unless the user chose otherwise
    private fun rebuildItems() {
        // Sorts by each day's newest timestamp, so the order does not depend on how the date
        // strings would sort as text.
        val sortedKeys = historyByDate.keys.toList().sortedByDescending {
            historyByDate[it]?.maxByOrNull { item -> item.timestamp }?.timestamp
        }
        val items = sortedKeys.mapIndexed { index, key ->
            val lastDate = (historyByDate[key]?.maxByOrNull {
                it.timestamp
            }?.timestamp?: 0L) * 1000L
            val instant = Date(lastDate).toInstant()
            val zdt = instant.atZone(ZoneId.systemDefault())
            val headerZdt = zdt.toLocalDate()
            val nowZdt = LocalDate.now()
            val displayKey = if (headerZdt == nowZdt) {
                context.getString(R.string.Today)
            } else {
                key
            }
            // An explicit choice wins. Otherwise only the topmost day starts open.
            val isExpand = expandedByDate[displayKey] ?: (index == 0)
            val headerItem = HistoryItem.Header(displayKey, isExpand)
            // A collapsed day still shows its header but none of its rows.
            val contentList = if (isExpand) {
                historyByDate[key]?.map { record -> HistoryItem.Content(record) }.orEmpty()
            } else {
                emptyList()
            }
            listOf(headerItem) + contentList
        }.flatten()
        mutableUiState.update {
            // Also clears the loading flag, so the spinner ends on the first successful day while
            // later days keep arriving.
            it.copy(isLoading = false, history = items)
        }
    }
    fun reload() {
        // Clears only the records. expandedByDate is kept, so open or closed choices survive a
        // reload.
        historyByDate.clear()
        viewModelScope.launch {
            mutableUiState.update {
                it.copy(isLoading = true, userMessage = null, deviceName = deviceName)
            }
            var isFail = false
            // Fetches one day at a time, going back 30 days from today
            (0 until 30).forEach {
                // Values are in seconds. For it = 2 the window starts 172800 s before
                // Utility.GetTimestampToday and is 86400 s long.
                val startTimestamp = (Utility.GetTimestampToday().toLong() - (24 * 60 * 60)  * (it))
                val response = devicesHistoryAPI.getHistory(
                    url = GalmevelAPI.get_restful_api_url("devices/$deviceId/history"),
                    api_key = UserData.get_api_key(),
                    start_time = startTimestamp,
                    end_time = startTimestamp + 24 * 60 * 60
                )
                if (response is ApiResponse.Success) {
                    val history = response.data
                    val format = if (Locale.getDefault().language == "zh") {
                        SimpleDateFormat("MM 月 dd 日", Locale.getDefault())
                    } else {
                        SimpleDateFormat("MMM dd", Locale.getDefault())
                    }
                    val groupedRaw = history.groupBy {
                        format.format(Date(it.timestamp * 1000L))
                    }
                    val grouped = groupedRaw.mapValues { entry ->
                        entry.value.sortedByDescending { item -> item.timestamp }
                    }
                    // Keeps only records whose formatted date equals the requested day. Records
                    // that format to a different day are dropped.
                    grouped[format.format(Date(startTimestamp * 1000L))]
                        ?.run {
                            historyByDate[format.format(Date(startTimestamp * 1000L))] = this
                        }
                    rebuildItems()
                }
                // One failed day does not stop the loop. The error is shown once, after all 30
                // requests.
                if (response is ApiResponse.Failure) {
                    isFail = true
                }
            }
            // When every day fails, this is the only place that clears isLoading.
            if (isFail) {
                mutableUiState.update {
                    it.copy(isLoading = false, userMessage = R.string.oops_something_error)
                }
            }
        }
    }
    @AssistedFactory
    interface Factory {
        fun create(
            @Assisted("deviceId") deviceId: String,
            @Assisted("deviceName") deviceName: String
        ): DeviceHistoryViewModel
    }
    companion object {
        /**
         * Wraps the assisted factory so the ViewModelProvider API can build this model with the
         * two runtime arguments.
         */
        fun provideFactory(
            assistedFactory: Factory,
            deviceId: String,
            deviceName: String
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is ignored, and the result is cast to whatever type the caller asks for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return assistedFactory.create(deviceId, deviceName) as T
            }
        }
    }
}
