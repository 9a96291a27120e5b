/*
 * Draws two horizontally scrolling rows, one of designer avatars and one of face cards, and wires
 * each item to the shared ShellNav. A designer tap pushes a User screen built from that designer's
 * id and name. Each face card gets two callbacks, one that prepares and one that pushes the same
 * Preview screen.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
private fun DesignersStrip(designers: List<Designer>, nav: ShellNav) {
    // LazyRow composes only the items in view, so long designer lists stay cheap to scroll.
    LazyRow {
        items(designers) { d ->
            Column(
                modifier = Modifier.width(80.dp).clickable { nav.push(ShellScreen.User(d.userId, d.username)) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The avatar is a 76dp circle inside an 80dp column, with a gradient fill and a
                // faint white ring drawn along the clip shape.
                Box(
                    modifier = Modifier
                        .size(76.dp).clip(CircleShape)
                        .background(Brush.linearGradient(listOf(Color(0xFFA855F7), Color(0xFF2563EB))))
                        .border(2.dp, Color.White.copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The initial stays underneath as a placeholder until the avatar image covers it.
                    Text(d.username.take(1).uppercase(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                    // Box stacks children in order, so the image, drawn last, covers the initial
                    // once loaded; Crop fills the circle without letterboxing.
                    AsyncImage(
                        model = d.avatarUrl, contentDescription = d.username,
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
                // A single line with ellipsis keeps long names within the 80dp column so captions
                // stay level.
                Text(
                    d.username, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

@Composable
private fun FaceRow(faces: List<Face>, nav: ShellNav, source: GridSource, video: Boolean) {
    LazyRow {
        // Each Preview carries the tapped face with the full list and the source.
        items(faces) { face ->
            FaceCard(
                face,
                { nav.prepare(ShellScreen.Preview(face, faces, source)) },
                { nav.push(ShellScreen.Preview(face, faces, source)) },
                video = video,
            )
        }
    }
}
