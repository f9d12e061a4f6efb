package ru.garsario.garsario.feature.voting.ui
