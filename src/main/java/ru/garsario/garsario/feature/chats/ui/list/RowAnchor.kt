package ru.garsario.garsario.feature.chats.ui.list

/** Конечное состояние свайпа: закрыто, открыто левым/правым набором, разлёт влево/вправо (полный свайп). */
internal enum class RowAnchor { Closed, StartOpen, EndOpen, StartFull, EndFull }
