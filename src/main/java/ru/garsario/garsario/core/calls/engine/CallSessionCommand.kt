package ru.garsario.garsario.core.calls.engine

/** Команда сессии звонка координатору: свернуть экран или вывести сессию вперёд. */
enum class CallSessionCommand { MINIMIZE, FOCUS }
