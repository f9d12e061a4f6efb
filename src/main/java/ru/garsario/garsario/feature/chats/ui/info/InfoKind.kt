package ru.garsario.garsario.feature.chats.ui.info

/** Что за чат — от этого зависит набор пунктов и секций инфо. */
enum class InfoKind { Contact, Group, FamilyHub, Section }
