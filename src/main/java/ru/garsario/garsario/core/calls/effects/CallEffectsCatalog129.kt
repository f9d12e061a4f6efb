/*
 * Defines the fixed menu of call backgrounds and face masks as in-memory lists, built once when
 * the object is first accessed. Each background has an id, a Russian display title, a category and
 * an optional asset path. Image backgrounds get their path from a helper that derives it from the
 * id. The mask list joins masks declared here with entries converted from
 * CallEffectsCatalog132.effects.
 */
package ru.garsario.garsario.core.calls.effects

object CallEffectsCatalog129 {
    /**
     * Entries keep their declaration order, so the two entries with no asset ("none" and "blur")
     * come first. Categories are not grouped together: "Природа" entries appear both before and
     * after "Места". Only those first two pass null as the fourth argument, because they need no
     * image file.
     */
    val backgrounds: List<CallBackground129> = listOf(
        CallBackground129("none", "Без фона", "Основные", null),
        CallBackground129("blur", "Размытие", "Основные", null),
        background("office_sunlight", "Солнечный офис", "Работа"),
        background("office_loft", "Офис в лофте", "Работа"),
        background("office_boardroom", "Переговорная", "Работа"),
        background("library", "Библиотека", "Работа"),
        background("living_scandi", "Скандинавская гостиная", "Интерьеры"),
        background("living_warm", "Уютная гостиная", "Интерьеры"),
        background("studio_minimal", "Светлая студия", "Интерьеры"),
        background("bedroom_cozy", "Уютная спальня", "Интерьеры"),
        background("kitchen_modern", "Современная кухня", "Интерьеры"),
        background("villa_terrace", "Терраса виллы", "Интерьеры"),
        background("cabin", "Лесной домик", "Интерьеры"),
        background("chalet", "Горное шале", "Интерьеры"),
        background("mountain_alps", "Альпы", "Природа"),
        background("mountain_caucasus", "Кавказские горы", "Природа"),
        background("lake", "Горное озеро", "Природа"),
        background("forest", "Зелёный лес", "Природа"),
        background("waterfall", "Водопад", "Природа"),
        background("desert", "Пустыня", "Природа"),
        background("beach_tropical", "Тропический пляж", "Море"),
        background("beach_sunset", "Закат на пляже", "Море"),
        background("ocean_cliff", "Берег океана", "Море"),
        background("city_night", "Ночной город", "Места"),
        background("garden_japan", "Японский сад", "Места"),
        background("space", "Космос", "Места"),
        background("tropical_jungle", "Тропические джунгли", "Природа"),
        background("winter_forest", "Зимний лес", "Природа"),
        background("autumn_park", "Осенний парк", "Природа"),
        background("desert_dunes", "Песчаные дюны", "Природа"),
        background("lavender_field", "Лавандовое поле", "Природа"),
        background("northern_lights", "Северное сияние", "Природа"),
        background("rooftop_day", "На крыше", "Места"),
        background("mediterranean_room", "Средиземноморская комната", "Интерьеры"),
    )

    /**
     * The asset path comes from the id alone, so id "forest" maps to
     * "call_effects129/backgrounds/forest.webp". Renaming an id therefore also means renaming its
     * webp file.
     */
    private fun background(id: String, title: String, category: String) = CallBackground129(id, title, category, "call_effects129/backgrounds/$id.webp")
    /**
     * Masks declared here omit the category, so they all fall under the default "Образы", while
     * entries appended from CallEffectsCatalog132 keep their own category. The two lists are
     * joined without removing duplicate ids. CallEffectsCatalog132.effects is read only once, when
     * this object initializes.
     */
    val masks: List<CallMask129> = listOf(
        CallMask129("none", "Без маски"),
        CallMask129("glasses_classic", "Классические очки"),
        CallMask129("sunglasses", "Солнечные очки"),
        CallMask129("neon_glasses", "Неоновые очки"),
        CallMask129("hearts_glasses", "Очки-сердечки"),
        CallMask129("cat", "Котик"),
        CallMask129("fox", "Лисёнок"),
        CallMask129("bunny", "Зайчик"),
        CallMask129("panda", "Панда"),
        CallMask129("crown_gold", "Золотая корона"),
        CallMask129("halo", "Нимб"),
        CallMask129("flower_crown", "Цветочный венок"),
        CallMask129("party_hat", "Праздничный колпак"),
        CallMask129("space_visor", "Космический шлем"),
        CallMask129("pirate", "Пират"),
        CallMask129("moustache", "Усы"),
        CallMask129("butterfly", "Бабочка"),
        CallMask129("cyber", "Кибер"),
        CallMask129("masquerade", "Маскарад"),
        CallMask129("blush", "Румянец"),
        CallMask129("sparkle", "Искорки"),
    ) + CallEffectsCatalog132.effects.map { CallMask129(it.id, it.title, it.category) }
}
