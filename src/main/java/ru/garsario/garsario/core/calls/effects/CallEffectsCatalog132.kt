/*
 * Holds a fixed, in-memory table of 120 call effects and an id-keyed lookup over the same entries,
 * both built once when the object is first used. The list is filled first, then byId is derived
 * from it, then the init block checks the totals, so the checks see both collections fully built.
 * Callers read entries either in list order or by id, and nothing here changes either collection
 * after construction. Any edit to the table must keep ids distinct and the per-kind totals in step
 * with the checks at the end, or the first access to the object fails.
 */
package ru.garsario.garsario.core.calls.effects

/**
 * As a Kotlin object, its property initializers and init block run once, during JVM class
 * initialization, on first access from any thread.
 */
object CallEffectsCatalog132 {
    /**
     * buildList returns a read-only List whose order is the order of the add calls: 72 Overlay
     * entries, then 24 Warp, then 24 Style. Each call passes a snake_case key whose prefix names
     * its group, two Russian text labels (the second one shared across runs of entries) and a
     * kind.
     */
    val effects: List<CallEffect132> = buildList {
        // First Overlay run: 18 entries with the animal_ prefix, all carrying the same category
        // label.
        add(CallEffect132("animal_wolf", "Серый волк", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_tiger", "Полосатый тигр", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_lion", "Львиная грива", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_bear", "Лесной медведь", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_koala", "Сонная коала", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_deer", "Благородный олень", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_moose", "Северный лось", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_raccoon", "Любопытный енот", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_owl", "Полярная сова", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_eagle", "Горный орёл", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_penguin", "Полярный пингвин", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_frog", "Прудовая лягушка", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_axolotl", "Водяной аксолотль", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_octopus", "Морской осьминог", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_shark", "Рифовая акула", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_dragonfly", "Стрекоза", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_peacock", "Павлиний веер", "Животные", CallEffectKind132.Overlay))
        add(CallEffect132("animal_snail", "Улитка-путешественница", "Животные", CallEffectKind132.Overlay))
        // 14 job_ entries. Keys are written by hand and not derived from the labels, so changing a
        // label leaves the key, and any byId lookup, unchanged.
        add(CallEffect132("job_chef", "Шеф-повар", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_firefighter", "Пожарный", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_pilot", "Лётчик", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_detective", "Сыщик", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_builder", "Строитель", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_doctor", "Врач", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_scientist", "Учёный", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_diver", "Водолаз", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_beekeeper", "Пчеловод", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_gardener", "Садовник", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_conductor", "Дирижёр", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_painter", "Художник", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_mechanic", "Механик", "Профессии", CallEffectKind132.Overlay))
        add(CallEffect132("job_explorer", "Исследователь", "Профессии", CallEffectKind132.Overlay))
        // 16 fantasy_ entries. Key suffixes are not literal renderings of the labels, so look
        // entries up by key rather than by matching label text.
        add(CallEffect132("fantasy_ice_crown", "Ледяная диадема", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_forest_spirit", "Дух рощи", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_crystal_horns", "Кристальные рога", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_moon_guardian", "Хранитель луны", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_sun_oracle", "Солнечный оракул", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_storm_mage", "Маг грозы", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_clockwork", "Механический мечтатель", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_phoenix", "Огненный феникс", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_mermaid", "Морская нимфа", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_unicorn", "Звёздный единорог", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_mushroom", "Грибной волшебник", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_gargoyle", "Каменный страж", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_cloud_dreamer", "Облачный сновидец", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_comet", "Ловец комет", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_rune_keeper", "Хранитель самоцветов", "Фэнтези", CallEffectKind132.Overlay))
        add(CallEffect132("fantasy_dragon", "Изумрудный дракон", "Фэнтези", CallEffectKind132.Overlay))
        // 12 party_ entries.
        add(CallEffect132("party_confetti", "Дождь конфетти", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_fireworks", "Залпы салюта", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_carnival", "Карнавальные перья", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_jester", "Весёлый шут", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_disco", "Зеркальный диско", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_balloon", "Воздушные шары", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_ribbon", "Праздничные ленты", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_lanterns", "Бумажные фонарики", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_cupcake", "Именинный кекс", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_pinwheel", "Вертушки", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_serpentine", "Бумажный серпантин", "Праздник", CallEffectKind132.Overlay))
        add(CallEffect132("party_festival", "Фестивальные флажки", "Праздник", CallEffectKind132.Overlay))
        // 12 accessory_ entries close the Overlay section: 18 + 14 + 16 + 12 + 12 = 72, the
        // Overlay total the init block requires.
        add(CallEffect132("accessory_monocle", "Монокль на цепочке", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_goggles", "Очки воздухоплавателя", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_lorgnette", "Театральный лорнет", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_ski", "Горнолыжная маска", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_vr", "Шлем виртуальности", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_headphones", "Студийные наушники", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_bow", "Шёлковый бант", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_beret", "Фетровый берет", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_turban", "Драпированный тюрбан", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_fascinator", "Шляпка с вуалью", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_lace", "Кружевные узоры", "Аксессуары", CallEffectKind132.Overlay))
        add(CallEffect132("accessory_scarf", "Шейный платок", "Аксессуары", CallEffectKind132.Overlay))
        // Warp section, 24 entries. They use two category labels that are interleaved rather than
        // grouped together.
        add(CallEffect132("warp_big_eyes", "Большие глаза", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_tiny_eyes", "Маленькие глаза", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_big_nose", "Большой нос", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_tiny_nose", "Маленький нос", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_wide_smile", "Широкая улыбка", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_small_mouth", "Маленький рот", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_big_mouth", "Большой рот", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_long_chin", "Длинный подбородок", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_wide_cheeks", "Пухлые щёки", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_hollow_cheeks", "Впалые щёки", "Шаржи", CallEffectKind132.Warp))
        // These two entries carry the other Warp label in the middle of the run, and
        // warp_tiny_head below switches back. Code that groups entries by category must gather
        // them by label value, not by assuming each category forms one contiguous block of the
        // list.
        add(CallEffect132("warp_tall_face", "Вытянутое лицо", "Искажения", CallEffectKind132.Warp))
        add(CallEffect132("warp_wide_face", "Широкое лицо", "Искажения", CallEffectKind132.Warp))
        add(CallEffect132("warp_tiny_head", "Маленькая голова", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_big_forehead", "Высокий лоб", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_alien", "Инопланетянин", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_chipmunk", "Бурундук", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_grumpy", "Ворчун", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_surprised", "Удивление", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_crooked_smile", "Кривая улыбка", "Шаржи", CallEffectKind132.Warp))
        add(CallEffect132("warp_swirl", "Вихрь", "Искажения", CallEffectKind132.Warp))
        add(CallEffect132("warp_fisheye", "Рыбий глаз", "Искажения", CallEffectKind132.Warp))
        add(CallEffect132("warp_wave", "Волна", "Искажения", CallEffectKind132.Warp))
        add(CallEffect132("warp_jelly", "Желе", "Искажения", CallEffectKind132.Warp))
        add(CallEffect132("warp_asymmetric", "Асимметрия", "Искажения", CallEffectKind132.Warp))
        // Style section, 24 entries spread over three category labels, again interleaved in list
        // order.
        add(CallEffect132("style_comic", "Комикс", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_manga", "Манга", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_pop_art", "Поп-арт", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_poster", "Плакат", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_ink", "Тушь", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_sketch", "Карандашный набросок", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_outline", "Контуры", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_watercolor", "Акварель", "Арт", CallEffectKind132.Style))
        // style_pixel takes the retro label while the entries on both sides use the art label.
        add(CallEffect132("style_pixel", "Пиксели", "Ретро", CallEffectKind132.Style))
        add(CallEffect132("style_mosaic", "Мозаика", "Арт", CallEffectKind132.Style))
        add(CallEffect132("style_retro_game", "Ретроигра", "Ретро", CallEffectKind132.Style))
        add(CallEffect132("style_gameboy", "Карманная консоль", "Ретро", CallEffectKind132.Style))
        add(CallEffect132("style_vhs", "Видеокассета", "Ретро", CallEffectKind132.Style))
        add(CallEffect132("style_film", "Киноплёнка", "Ретро", CallEffectKind132.Style))
        // style_noir takes the colour label, and style_sepia next to it takes the retro label, so
        // the two groups overlap in list order.
        add(CallEffect132("style_noir", "Нуар", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_sepia", "Сепия", "Ретро", CallEffectKind132.Style))
        add(CallEffect132("style_cold", "Прохлада", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_warm", "Тёплый свет", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_neon", "Неон", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_thermal", "Тепловизор", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_nightvision", "Ночное зрение", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_negative", "Негатив", "Цвет", CallEffectKind132.Style))
        add(CallEffect132("style_duotone", "Два тона", "Цвет", CallEffectKind132.Style))
        // The last entry. The list now holds 72 + 24 + 24 = 120 items.
        add(CallEffect132("style_dream", "Сновидение", "Цвет", CallEffectKind132.Style))
    }

    /**
     * associateBy keeps the last entry for a repeated key, so duplicate ids shrink the map instead
     * of failing here. The size check below catches that. The resulting map keeps list order, and
     * looking up an unknown id returns null.
     */
    val byId: Map<String, CallEffect132> = effects.associateBy { it.id }

    /**
     * Runs after effects and byId because Kotlin runs initializers and init blocks in declaration
     * order. Moved above either property, these checks would run before that field is assigned.
     */
    init {
        // Guards both the total and id uniqueness. Example: if two entries both used "warp_wave",
        // effects would still have 120 items but byId only 119, so the second condition is false
        // and check throws IllegalStateException.
        check(effects.size == 120 && byId.size == effects.size)
        // The per-kind counts are exact. Adding one Overlay entry makes this 73 and the list 121,
        // so both this literal and the 120 above must be updated together.
        check(effects.count { it.kind == CallEffectKind132.Overlay } == 72)
        // A check failure here aborts object initialization. On the JVM the first access then
        // surfaces ExceptionInInitializerError, and later accesses fail with NoClassDefFoundError.
        check(effects.count { it.kind == CallEffectKind132.Warp } == 24)
        // With the two lines above, this accounts for every entry: 72 + 24 + 24 equals the 120
        // required above, and every entry uses one of these three kinds.
        check(effects.count { it.kind == CallEffectKind132.Style } == 24)
    }
}
