/*
 * Lists the game kinds that can be opened in a chat, each pairing a wire string with a Russian
 * label, a short description and a glyph.
 */
package ru.garsario.garsario.feature.chats.ui.games

/**
 * A game kind that can be opened in a chat.
 */
enum class ChatGameKind(val wire: String, val label: String, val description: String, val glyph: String) {
    Gomoku("gomoku", "Крестики-нолики", "Бесконечное поле · пять в ряд", "✕ ○"),
    Backgammon("backgammon", "Длинные нарды", "Два игрока · 15 шашек", "◒ ◓"),
    /**
     * The wire string is in snake case, unlike the constant name.
     */
    ShortBackgammon("short_backgammon", "Короткие нарды", "Два игрока · бой и вход с бара", "◓ ◒"),
    Chess("chess", "Шахматы", "Классическая партия на двоих", "♞"),
    RussianCheckers("russian_checkers", "Русские шашки", "Поле 8×8 · обязательный бой", "◉")
}
