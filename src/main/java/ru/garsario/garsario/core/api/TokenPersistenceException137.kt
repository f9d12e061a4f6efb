package ru.garsario.garsario.core.api

/** Neither the primary store nor the fallback store took the token pair in full. */
class TokenPersistenceException137 : IllegalStateException("token pair not persisted")
