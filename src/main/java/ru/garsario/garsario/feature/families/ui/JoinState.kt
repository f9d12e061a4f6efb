package ru.garsario.garsario.feature.families.ui

// Статус вступления в фамилию.
enum class JoinState { CanJoin, Sent, Member }
