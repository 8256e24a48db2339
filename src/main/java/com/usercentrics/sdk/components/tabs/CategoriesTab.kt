/*
 * Stacks one CategoryCard per category vertically and can later rewrite their texts in place.
 * Cards are added in list order, so updateLabels pairs categories with cards by index. It then
 * reaches each text view through fixed child positions inside a card, so any change to
 * CategoryCard's view order must be matched in updateLabels.
 */
package com.usercentrics.sdk.components.tabs

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.flexbox.FlexboxLayout
import com.usercentrics.sdk.models.settings.Category

class CategoriesTab(
    private val context: Context,
    private val categoriesList: List<Category>,
    private val handleServiceDetail: (String) -> Unit,
    private val handleSwitchChange: (String, String, Boolean, Boolean) -> Unit
) {
    lateinit var container: LinearLayout

    init {
        container = LinearLayout(context)
        val viewParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        container.layoutParams = viewParams
        container.orientation = LinearLayout.VERTICAL

        categoriesList.forEachIndexed { index, category ->
            val gapIndex = if (index == 0) 16 else null
            val bottomMarginIndex = if (index == categoriesList.lastIndex)  16 else null
            val categoryCard = CategoryCard(
                context,
                container,
                category.slug,
                category,
                gapIndex,
                bottomMarginIndex,
                handleServiceDetail,
                handleSwitchChange
            ).card.container
            container.addView(categoryCard)
        }
    }

    /**
     * Rebuilt on each read from the current children, casting every child to LinearLayout.
     */
    val allCards: List<LinearLayout>
        get() {
            val cards = mutableListOf<LinearLayout>()
            for (i in 0 until container.childCount) {
                cards.add(container.getChildAt(i) as LinearLayout)
            }
            return cards.toList()
        }

    /**
     * The categories list must not be longer than the card list, or cards[index] throws. Cards
     * past the list's end keep their old text.
     */
    fun updateLabels(categories: List<Category>) {
        val cards = allCards

        categories.forEachIndexed { index, category ->
            val card = cards[index]
            val cardHeaderContainer = card.getChildAt(0) as FlexboxLayout
            val cardDescriptionTextView = card.getChildAt(1) as TextView

            (cardHeaderContainer.getChildAt(0) as TextView).text = category.label
            cardDescriptionTextView.text = category.categoryDescription

            // Child 2 is a ConstraintLayout whose first child holds the accordion's service rows.
            val cardAccordionContainer = (card.getChildAt(2) as ConstraintLayout).getChildAt(0) as LinearLayout

            category.services.forEachIndexed{ i, service ->
                val serviceRow = cardAccordionContainer.getChildAt(i + 1) as FlexboxLayout
                val serviceRowContainer = serviceRow.getChildAt(0) as FlexboxLayout
                val serviceNameTextView = serviceRowContainer.getChildAt(1) as TextView
                serviceNameTextView.text = service.name
            }
        }
    }

}
