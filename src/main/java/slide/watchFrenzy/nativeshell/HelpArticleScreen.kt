/*
 * Renders one help article as native Compose UI and routes taps on its links. HelpArticleScreen
 * looks the article up by id, then HelpBlocks walks the block list, recursing into bullet items
 * and callouts, while HelpText and annotate turn each run of spans into an AnnotatedString. Every
 * link tap goes through a single callback to openHelpLink. That function sends some relative paths
 * to native screens through ShellNav or the activity, and hands everything else to a mail app, the
 * system, or a Custom Tab. Text color, size and accent are passed down as parameters so nested
 * blocks can inherit or override them.
 */
package slide.watchFrenzy.nativeshell

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import slide.watchFrenzy.DevFeatures

private val HelpBody = Color.White.copy(alpha = 0.72f)

// Link + accent colors for rendered help articles.
private val HelpLinkBlue = Color(0xFF60a5fa)
private val HelpPurple = Color(0xFFc084fc)

/**
 * Returns a (strong, light) pair: the strong color tints a callout's fill and border at low alpha,
 * and the light color becomes the accent for title paragraphs inside it. Any unknown tone falls
 * back to blue.
 */
private fun toneColors(tone: String): Pair<Color, Color> = when (tone) {
    "green" -> Pair(Color(0xFF22c55e), Color(0xFFbbf7d0))
    "amber" -> Pair(Color(0xFFf59e0b), Color(0xFFfde68a))
    "yellow" -> Pair(Color(0xFFeab308), Color(0xFFfef08a))
    else -> Pair(Color(0xFF3b82f6), Color(0xFF93c5fd))
}

@Composable
fun HelpArticleScreen(id: String, nav: ShellNav, active: Boolean, onBack: () -> Unit) {
    // Back is intercepted only while this screen is active.
    BackHandler(enabled = active, onBack = onBack)
    val context = LocalContext.current
    // The lookup runs again only when id changes, and a null result shows the fallback message
    // below.
    val doc = remember(id) { HelpArticles.get(context, id) }
    // The callback is kept stable because annotate captures it inside an AnnotatedString that
    // HelpText remembers by spans and color only. A new lambda would not reach links that were
    // already built.
    val onLink = remember(nav, context) { { href: String -> openHelpLink(context, nav, href) } }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The scroll is applied before the paddings, so the header inset scrolls away with the
        // content instead of staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = shellHeaderInset)
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (doc == null) {
                Text("This article isn't available.", color = HelpBody, fontSize = 16.sp)
            } else {
                Text(
                    doc.title,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp,
                )
                HelpBlocks(blocks = doc.blocks, onLink = onLink)
            }
        }
        // The header is drawn after the Column in the same Box, so it sits on top of the scrolled
        // content.
        CategoryHeader("Help", onBack)
    }
}

// Renders a sequence of blocks. `color`/`accent` carry the inherited text color so a
// callout can re-tint its children.
@Composable
private fun HelpBlocks(
    blocks: List<HelpBlock>,
    onLink: (String) -> Unit,
    color: Color = HelpBody,
    size: androidx.compose.ui.unit.TextUnit = 16.sp,
    accent: Color = Color.White,
) {
    // Blocks are emitted straight into the caller's Column, so the gap between them comes from
    // that Column: 14dp at top level, 8dp in a callout, 10dp in a bullet item.
    for (block in blocks) {
        // A paragraph styled "title" uses the accent color. The accent is White only when no
        // callout encloses it, so a title is 17sp there and 15sp inside a callout. "note" is
        // dimmer at 14sp, and any other style uses the inherited color and size.
        when (block) {
            is HelpBlock.Heading -> Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.Top) {
                Text(
                    block.text,
                    color = Color.White,
                    fontSize = if (block.level == 2) 21.sp else 19.sp,
                    fontWeight = if (block.level == 2) FontWeight.Bold else FontWeight.SemiBold,
                    lineHeight = 26.sp,
                )
                // Only level-3 headings get a divider line. Level 2 is 21sp bold, and every other
                // level is 19sp semibold.
                if (block.level == 3) Box(
                    Modifier.padding(top = 8.dp).fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.10f)),
                )
            }

            is HelpBlock.Paragraph -> when (block.style) {
                "title" -> HelpText(block.spans, onLink, accent, if (accent == Color.White) 17.sp else 15.sp, FontWeight.SemiBold)
                "note" -> HelpText(block.spans, onLink, Color.White.copy(alpha = 0.55f), 14.sp)
                else -> HelpText(block.spans, onLink, color, size)
            }

            is HelpBlock.Bullets -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Numbers come from the index, so the third item shows "3.". Each item is itself a
                // list of blocks.
                block.items.forEachIndexed { i, item ->
                    Row(verticalAlignment = Alignment.Top) {
                        // The fixed marker width keeps item text aligned, and the 1.5× line height
                        // matches HelpText, so the marker lines up with the first text line.
                        Text(
                            if (block.ordered) "${i + 1}." else "•",
                            color = color,
                            fontSize = size,
                            modifier = Modifier.width(if (block.ordered) 26.dp else 18.dp),
                            lineHeight = size * 1.5f,
                        )
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Inherited color, size and accent are passed on, so a list inside a
                            // callout keeps the callout's tint.
                            HelpBlocks(item, onLink, color, size, accent)
                        }
                    }
                }
            }

            is HelpBlock.Image -> {
                // Asset served by the server.
                val model = DevFeatures.serverURL + block.src
                // src is concatenated to the server URL as is. The width hint is a fraction of the
                // column, capped at 384dp: 0.5 on a 360dp column gives 180dp, while 1.0 on an
                // 800dp column gives 384dp.
                AsyncImage(
                    model = model,
                    contentDescription = block.alt,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier
                        .fillMaxWidth(block.width) // honor the `width` hint
                        .widthIn(max = 384.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.06f)),
                )
            }

            is HelpBlock.Callout -> {
                val (toneStrong, toneLight) = toneColors(block.tone)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(toneStrong.copy(alpha = 0.10f))
                        .border(1.dp, toneStrong.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Children are rendered at 75% white and 15sp, with the tone's light color as
                    // accent, so title paragraphs inside take the tone color.
                    HelpBlocks(block.blocks, onLink, color = Color.White.copy(alpha = 0.75f), size = 15.sp, accent = toneLight)
                }
            }

            is HelpBlock.Code -> Text(
                block.text,
                color = Color(0xFFd1d5db),
                fontFamily = FontFamily.Monospace,
                fontSize = 14.sp,
                lineHeight = 21.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.05f))
                    .padding(16.dp),
            )
        }
    }
}

// A text block with tappable links rendered as clickable annotations tinted link-blue
// (styled per-span so each link keeps its text + color).
@Composable
private fun HelpText(
    spans: List<HelpSpan>,
    onLink: (String) -> Unit,
    color: Color,
    size: androidx.compose.ui.unit.TextUnit,
    weight: FontWeight? = null,
) {
    // onLink is not a remember key, so links keep the callback they were built with until spans or
    // color change.
    val annotated: AnnotatedString = remember(spans, color) { annotate(spans, color, onLink) }
    // color is also passed to Text, but each span sets its own color, so it applies only where a
    // span leaves color unset.
    Text(annotated, color = color, fontSize = size, fontWeight = weight, lineHeight = size * 1.5f)
}

private fun annotate(spans: List<HelpSpan>, default: Color, onLink: (String) -> Unit): AnnotatedString {
    val b = AnnotatedString.Builder()
    for (s in spans) {
        // Purple wins over bold: a span that is both purple and bold is purple and semibold.
        val fg = when {
            s.purple -> HelpPurple
            s.bold -> Color.White
            else -> default
        }
        // Null fields and Color.Unspecified leave the values set on the enclosing Text in place.
        val style = SpanStyle(
            color = fg,
            fontWeight = if (s.bold) FontWeight.SemiBold else null,
            fontStyle = if (s.italic) FontStyle.Italic else null,
            fontFamily = if (s.code) FontFamily.Monospace else null,
            background = if (s.code) Color.White.copy(alpha = 0.10f) else Color.Unspecified,
        )
        val href = s.href
        // A plain span is just a pushed style, its text, and one pop.
        if (href == null) {
            b.pushStyle(style)
            b.append(s.text)
            b.pop()
        } else {
            // Clickable colors the text link-blue + underline via the inherited linkStyles.
            b.pushLink(LinkAnnotation.Clickable(
                tag = href,
                styles = TextLinkStyles(style = SpanStyle(color = HelpLinkBlue, textDecoration = TextDecoration.Underline)),
                linkInteractionListener = { onLink(href) },
            ))
            // The span's own style is pushed inside the link with its color forced to link blue,
            // so other span colors cannot override the link color. The two pops then close the
            // style first and the link second.
            b.pushStyle(style.copy(color = HelpLinkBlue))
            b.append(s.text)
            b.pop()
            b.pop()
        }
    }
    return b.toAnnotatedString()
}

private fun openHelpLink(context: Context, nav: ShellNav, href: String) {
    // If the context is not a NativeShellActivity, "/studio" matches no native route and falls
    // through to the browser branch.
    val activity = context as? NativeShellActivity
    val path = href.substringBefore('?').trimEnd('/')
    when {
        // `help:<slug>` cross-link → push the in-app native article.
        href.startsWith("help:") -> nav.push(ShellScreen.HelpArticle(href.removePrefix("help:")))

        // Server pages that have native screens → push natively.
        path == "/help" -> nav.push(ShellScreen.Help)
        path == "/settings" -> nav.push(ShellScreen.Settings)
        path == "/account" -> nav.push(ShellScreen.Account)
        // "/studio" switches to a tab by index through the activity instead of pushing a screen.
        path == "/studio" && activity != null -> activity.setTabRequested(4)
        path == "/device/select" -> nav.push(ShellScreen.DeviceSelect)

        // No native page → open in the OS browser / handler.
        else -> {
            // mailto links use SENDTO. If no app handles the intent, runCatching swallows the
            // failure and nothing is shown.
            if (href.startsWith("mailto:")) {
                runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(href))) }
                return
            }
            // Relative hrefs such as "/faq" get the server URL prepended, and absolute ones pass
            // through unchanged.
            val url = if (href.startsWith("/")) DevFeatures.serverURL + href else href
            // .apk targets go straight to the system via a bare ACTION_VIEW instead of a Custom Tab.
            if (url.endsWith(".apk")) {
                // The check runs on the whole URL, so "app.apk?v=1" does not match and opens in a
                // Custom Tab instead.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                return
            }
            try {
                // The toolbar is black and the tab is forced into the dark scheme to match the
                // black screen.
                val darkParams = CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(android.graphics.Color.BLACK)
                    .build()
                // launchUrl throws ActivityNotFoundException when no Custom Tabs provider exists.
                // The catch then retries with a plain VIEW intent, whose own failure is swallowed.
                CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(darkParams)
                    .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                    .build()
                    .launchUrl(context, Uri.parse(url))
            } catch (e: ActivityNotFoundException) {
                // No Custom Tabs provider → plain VIEW (external browser / handler).
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
        }
    }
}
