/*
 * Draws one card of a lazy grid from the list it holds and reports taps through onPick. Item takes
 * a grid position and reads that card. It chooses a gradient pair from newDesignTiles using the
 * card's name and position. It then draws a square rounded tile in that gradient, with a circular
 * image loaded from DevFeatures.serverURL followed by card.image. The name and blurb appear under
 * the tile. The whole column is one click target that passes the card to onPick.
 */
package slide.watchFrenzy.nativeshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import slide.watchFrenzy.DevFeatures

// ---------------------------------------------------------------------------
// New Design card grid (item content)
// ---------------------------------------------------------------------------

internal class NewDesignCardItem(
    private val items: List<StudioNewDesign.Card>,
    private val onPick: (StudioNewDesign.Card) -> Unit,
) {
    /**
     * Because Item extends LazyGridItemScope, it can only be called inside a lazy grid item's
     * content.
     */
    @Composable
    fun LazyGridItemScope.Item(i: Int) {
        // i must be a valid index into items. For the gradient, the character codes of the name
        // are added to i. For example, if newDesignTiles held 5 pairs, the name "AB" at i = 2
        // gives 65 + 66 + 2 = 133, and 133 % 5 picks pair 3. A card with the same name at another
        // position can get a different pair. An empty name picks i % size.
        val card = items[i]
        // Gradiente escolhido pela soma dos caracteres do nome mais a posição.
        val (topColor, bottomColor) = newDesignTiles[
            (card.name.fold(0) { acc, c -> acc + c.code } + i) % newDesignTiles.size
        ]
        // clip and border share this one shape, so the border follows the rounded corners of the
        // tile.
        val shape = RoundedCornerShape(30.dp)
        // The click is set on the Column, so tapping the tile, the name or the blurb each call
        // onPick with this card.
        Column(
            modifier = Modifier.clickable { onPick(card) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Célula 1:1 com gradiente e borda sutil.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(shape)
                    .background(Brush.linearGradient(listOf(topColor, bottomColor)))
                    .border(1.dp, Color.White.copy(alpha = 0.08f), shape),
                contentAlignment = Alignment.Center,
            ) {
                // Imagem circular centrada; o nome do card fica abaixo,
                // fora da célula colorida (dentro só a imagem).
                AsyncImage(
                    model = DevFeatures.serverURL + card.image,
                    contentDescription = card.name,
                    modifier = Modifier
                        .fillMaxSize(0.95f)
                        .clip(CircleShape)
                        .background(Color.Black),
                    contentScale = ContentScale.Crop,
                )
            }
            // Nome abaixo da célula colorida.
            Text(
                text = card.name,
                modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // Blurb (font-size 12).
            Text(
                text = card.blurb,
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
        }
    }
}
