package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.tree.family.KinPerson
import ru.garsario.garsario.feature.tree.family.KinRelations

// Lazy list of relatives: the focus person, the spouse, parents, siblings and children,
// each with its card or its add button.
@Composable
private fun RelativesList(
    focus: KinPerson,
    spouse: KinPerson?,
    father: KinPerson?,
    mother: KinPerson?,
    siblings: List<KinPerson>,
    children: List<KinPerson>,
    highlighted: Boolean,
    onSelect: (KinPerson) -> Unit,
    onEdit: (KinPerson) -> Unit,
    onAdd: (relation: String) -> Unit,
    onChangeParent: (isFather: Boolean) -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item(key = "focus") {
            FocusHeader(focus, highlighted)
            Spacer(Modifier.height(20.dp))
        }

        // Titles, spacers and add buttons have fixed keys, so the list keeps their identity and
        // scroll position when cards around them appear or disappear.
        item(key = "spouse-title") { KinSectionTitle("Супруг(а)") }
        // Keys carry a section prefix, so the same person id in two sections gives two distinct
        // keys, as LazyColumn requires.
        if (spouse != null) item(key = "spouse-${spouse.id}") {
            // The remembered lambdas stay the same instance until the callback or person changes,
            // so the card can skip recomposition.
            PersonCard(spouse, null,
                remember(onSelect, spouse) { { onSelect(spouse) } },
                remember(onEdit, spouse) { { onEdit(spouse) } })
        } else item(key = "spouse-add") {
            AddButton("Добавить супруга(у)", remember(onAdd) { { onAdd(KinRelations.spouse) } })
        }
        item(key = "spouse-end") { Spacer(Modifier.height(12.dp)) }

        item(key = "parents-title") { KinSectionTitle("Родители") }
        if (father != null) {
            item(key = "father-${father.id}") { fatherCard(father, focus, onSelect, onEdit) }
            item(key = "father-change") {
                // true means the father; the mother button passes false.
                AddButton("Изменить отца", remember(onChangeParent) { { onChangeParent(true) } })
            }
        } else {
            item(key = "father-add") {
                AddButton("Добавить отца", remember(onAdd) { { onAdd(KinRelations.father) } })
            }
        }
        if (mother != null) {
            item(key = "mother-${mother.id}") { motherCard(mother, focus, onSelect, onEdit) }
            item(key = "mother-change") {
                AddButton("Изменить мать", remember(onChangeParent) { { onChangeParent(false) } })
            }
        } else {
            item(key = "mother-add") {
                AddButton("Добавить мать", remember(onAdd) { { onAdd(KinRelations.mother) } })
            }
        }
        item(key = "parents-end") { Spacer(Modifier.height(12.dp)) }

        item(key = "siblings-title") { KinSectionTitle("Братья / сёстры") }
        // Sibling ids must be distinct: a repeated id yields a duplicate key, which LazyColumn
        // rejects with an exception.
        for (sibling in siblings) {
            item(key = "sibling-${sibling.id}") { siblingCard(sibling, onSelect, onEdit) }
        }
        item(key = "siblings-add") {
            AddButton("Добавить брата/сестру", remember(onAdd) { { onAdd(KinRelations.siblings) } })
        }
        item(key = "siblings-end") { Spacer(Modifier.height(12.dp)) }

        item(key = "children-title") { KinSectionTitle("Дети") }
        // Child ids must be distinct for the same reason.
        for (child in children) {
            item(key = "child-${child.id}") { childCard(child, onSelect, onEdit) }
        }
        item(key = "children-add") {
            AddButton("Добавить сына/дочь", remember(onAdd) { { onAdd(KinRelations.children) } })
        }
        item(key = "children-end") { Spacer(Modifier.height(12.dp)) }
    }
}
