/*
 * Draws a registration consent block: a checkbox row whose label has two link phrases for the
 * terms and privacy URLs, then an optional error hint and a fixed note that offensive content is
 * forbidden. The caller owns the checked state. A tap anywhere on the row calls onCheckedChange
 * with the flipped value. consentText builds the label, and each link click passes its URL from
 * urls to the opener that rememberOpenLegal returns.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.safety.data.LegalUrls

/**
 * Consent checkbox row with tappable links to the terms and the privacy policy.
 * When [showError] is set and the box is unchecked, a hint is shown under the row.
 */
@Composable
fun TermsConsentRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    linkColor: Color,
    mutedColor: Color,
    modifier: Modifier = Modifier,
    urls: LegalUrls = LegalUrls(),
    showError: Boolean = false
) {
    // The opener comes from a remember-style call, so it belongs to this composition and is handed
    // to both link click handlers.
    val openExternal = rememberOpenLegal()
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // toggleable on the whole row, at least 48dp tall, makes the row one checkbox target for
        // taps and accessibility.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Passing null makes the Checkbox display only, so a tap is handled once, by the row,
            // and not a second time by the box.
            Checkbox(checked = checked, onCheckedChange = null)
            Spacer(Modifier.width(12.dp))
            Text(
                text = consentText(urls, linkColor, openExternal),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f)
            )
        }
        // The hint needs both flags, so checking the box hides it even while the caller still
        // passes showError = true.
        if (showError && !checked) {
            Text(
                "Чтобы зарегистрироваться, отметьте согласие",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 48.dp)
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "Недопустимый контент и оскорбления запрещены",
            color = mutedColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 48.dp)
        )
    }
}

private fun consentText(
    urls: LegalUrls,
    linkColor: Color,
    onOpen: (String) -> Unit
): AnnotatedString {
    // One shared style for both links, so the terms and privacy phrases look the same.
    val link = TextLinkStyles(
        style = SpanStyle(color = linkColor, fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline)
    )
    return buildAnnotatedString {
        append("Я принимаю ")
        // Each pushLink is closed by pop after its phrase; without the pop the link span would
        // also cover " и " and the next phrase.
        pushLink(LinkAnnotation.Clickable("terms", link) { onOpen(urls.terms) })
        append("Пользовательское соглашение")
        pop()
        append(" и ")
        pushLink(LinkAnnotation.Clickable("privacy", link) { onOpen(urls.privacy) })
        append("Политику конфиденциальности")
        pop()
    }
}
