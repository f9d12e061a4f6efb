package ru.garsario.garsario.feature.reads.data

/** Retrofit contract of the section read marks; its calls are the ones [ReadsRepository] makes. */
interface ReadsApi
