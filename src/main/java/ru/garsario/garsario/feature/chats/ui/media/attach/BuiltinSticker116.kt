/*
 * A fixed set of built-in stickers, each pairing a display title, space-separated search keywords
 * and a drawable resource. Search code matches queries against the title and keywords, and PNG
 * export renders the drawable. The file name for an exported sticker is derived from the entry's
 * constant name.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import ru.garsario.garsario.R

enum class BuiltinSticker116(val title: String, val keywords: String, val drawable: Int) {
    Heart("С любовью", "сердце любовь спасибо", R.drawable.sticker116_heart),
    Smile("Улыбка", "привет радость смех", R.drawable.sticker116_smile),
    Sun("Доброе утро", "солнце привет день", R.drawable.sticker116_sun),
    Star("Ура!", "звезда праздник поздравляю отлично", R.drawable.sticker116_star),
    Tea("Время чая", "чай кофе отдых доброе утро", R.drawable.sticker116_tea),
    Flower("Для тебя", "цветок подарок спасибо обнимаю", R.drawable.sticker116_flower),
    Moon("Спокойной ночи", "луна сон вечер", R.drawable.sticker116_moon),
    Yes("Всё получится", "да хорошо успех поддержка", R.drawable.sticker116_yes);

    /**
     * Built from the lowercased constant name, so Heart gives "heon_sticker_heart.png" and Yes
     * gives "heon_sticker_yes.png".
     */
    val fileName: String get() = "heon_sticker_${name.lowercase()}.png"
}
