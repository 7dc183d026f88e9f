/*
 * Loads the user's camera groups once, when the view model is created, and exposes them as
 * read-only state. The init coroutine runs in viewModelScope and first marks the state as loading.
 * It then calls GroupAPI with the groups endpoint URL, the stored API key and "v2". Finally it
 * clears the loading flag and stores either the returned groups or a message code.
 */
package tw.com.galmevel.view.compose

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.skydoves.sandwich.ApiResponse
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tw.com.galmevel.view.GalmevelAPI
import tw.com.galmevel.view.UserData
import tw.com.galmevel.view.compose.api.GroupAPI

@HiltViewModel
@StabilityInferred(parameters = 0)
class GroupViewModel @Inject constructor(
    private val groupAPI: GroupAPI
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(GroupUiState())
    val uiState: StateFlow<GroupUiState> = mutableUiState.asStateFlow()

    init {
        viewModelScope.launch {
            mutableUiState.update { state ->
                state.copy(isLoading = true)
            }
            // The call sits inside the launched coroutine, so the constructor returns before any
            // data arrives.
            val response = groupAPI.getGroupData(GalmevelAPI.get_restful_api_url("groups"), UserData.get_api_key(), "v2")
            if(response is ApiResponse.Success) {
                mutableUiState.update { state ->
                    state.copy(isLoading = false, groups = response.data)
                }
            }
            // On failure, copy keeps whatever groups the state already held and only sets
            // userMessage to 1.
            if(response is ApiResponse.Failure) {
                mutableUiState.update { state ->
                    state.copy(isLoading = false, userMessage = 1)
                }
            }
        }
    }
}
