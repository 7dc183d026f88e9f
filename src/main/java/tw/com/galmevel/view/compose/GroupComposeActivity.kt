/*
 * Shows the user's cameras as a scrolling list of cards. The activity hands its whole content to
 * TopLevelView, which wraps GroupView in the Material theme. GroupView gets a GroupViewModel from
 * Hilt and collects its state while the lifecycle is at least started, so the list rebuilds
 * whenever new groups arrive. Each DeviceCard loads its camera's thumbnail from the REST API by
 * camera id and puts the camera's name and type beside it. DefaultPreview renders the same
 * GroupView for the IDE preview.
 */
package tw.com.galmevel.view.compose

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import dagger.hilt.android.AndroidEntryPoint
import tw.com.galmevel.view.GalmevelAPI
import tw.com.galmevel.view.R
import tw.com.galmevel.view.data.Camera

@AndroidEntryPoint
@StabilityInferred(parameters = 0)
class GroupComposeActivity : Hilt_GroupComposeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is built entirely from this Compose tree; no XML layout is set.
        setContent {
            TopLevelView()
        }
    }
}

@Preview
@Composable
fun DefaultPreview() {
	MaterialTheme {
		GroupView()
	}
}

@Composable
fun DeviceCard(camera: Camera) {
	// The fixed 260 dp height keeps every card the same size whatever the thumbnail's shape, and
	// ContentScale.Fit below fits the image inside that box.
	Card(
		modifier = Modifier
			.padding(8.dp)
			.fillMaxWidth()
			.height(260.dp),
		shape = MaterialTheme.shapes.medium,
		backgroundColor = MaterialTheme.colors.surface,
		elevation = 5.dp
	) {

		Row(
			verticalAlignment = Alignment.CenterVertically
		) {
			// The URL path comes from the camera id, so id 7 gives devices/7/thumbnail; crossfade
			// fades the loaded image in over the placeholder.
			val device_thumbnail = ImageRequest.Builder(LocalContext.current)
				.data(GalmevelAPI.get_restful_api_url("devices/" + camera.id + "/thumbnail"))
				.crossfade(true).build()
			val camera_online = painterResource(R.drawable.camera_online)
			val camera_offline = painterResource(R.drawable.camera_offline)
			// The online icon shows while the thumbnail loads, and the offline icon replaces it if
			// the load fails. The image and the text column share the row width equally.
			AsyncImage(
				model = device_thumbnail,
				contentDescription = null,
				modifier = Modifier.weight(1f).fillMaxSize(),
				placeholder = camera_online,
				error = camera_offline,
				contentScale = ContentScale.Fit
			)
			Column(
				modifier = Modifier.weight(1f).padding(0.dp),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start
			) {
				Text(
					text = camera.name,
					color = MaterialTheme.colors.onSurface,
					style = MaterialTheme.typography.h4
				)
				Text(
					text = camera.device_type,
					style = MaterialTheme.typography.body2
				)
			}
		}
	}
}

@Composable
fun GroupView(model: GroupViewModel = hiltViewModel()) {
	// Reading through the delegate makes this composable recompose on each new GroupUiState.
	val state by model.uiState.collectAsStateWithLifecycle()

	LazyColumn(
		modifier = Modifier.fillMaxWidth(),
		contentPadding = PaddingValues(16.dp)
	) {
		// The header is a separate first item, so it still shows when there are no groups, while
		// loading and after a failed load.
		item { GroupMenu() }


		// Only the cameras of the first group are listed.
		if (state.groups.isNotEmpty()) {
			val group = state.groups[0].cameras
			// No key is given, so each card is identified by its position in the list.
			items(group) { camera ->
				DeviceCard(camera)
			}
		}
	}
}

/**
 * The activity's root composable; it shows the same themed GroupView as DefaultPreview.
 */
@Composable
fun TopLevelView() {
	MaterialTheme {
		GroupView()
	}
}

// The header row above the cameras: the screen's title.
@Composable
fun GroupMenu() {
	Text(
		text = stringResource(R.string.MyDevice),
		modifier = Modifier.padding(8.dp),
		style = MaterialTheme.typography.h5
	)
}
