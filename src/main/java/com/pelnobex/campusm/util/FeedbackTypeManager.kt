package com.pelnobex.campusm.util

import android.content.Context
import com.pelnobex.campusm.bigskyu.R

/**
 * Every type starts enabled and stays so unless disabled; PRESELECT is never in the set initially.
 */
object FeedbackTypeManager {

    private var enabledTypes : Collection<FeedbackType>

    init {
        //If features aren't specified explicitly as enabled, then the assumption is that we want them enabled (i.e. we
        //haven't opted out of them). PRESELECT isn't a feedback type.

        enabledTypes = FeedbackType.values().filter { it != FeedbackType.PRESELECT }.toHashSet()
    }

    fun disableType(type: FeedbackType) {
        // Replaces the set with a list; order of the remaining types is kept.
        enabledTypes = enabledTypes.filter {
            it != type
        }
    }

    fun enableType(type: FeedbackType) {
        val exists = enabledTypes.any {
            it == type
        }

        if (!exists) {
            // The any check stops duplicates, since the collection may be a list after
            // disableType.
            enabledTypes += type
        }
    }

    fun getItemsLabelsForToolbar(context: Context) : Array<CharSequence> {
        // Filtered again because enableType can add PRESELECT.
        val typesToDisplay = enabledTypes.filter { it != FeedbackType.PRESELECT}

        return typesToDisplay.map {
            type -> getTypeLabel(context,type)
        }.toTypedArray()
    }

    fun getTypeLabel(context: Context, type: FeedbackType): String {
        return when (type) {
            FeedbackType.FEEDBACK -> DataHelper.getDatabaseString(
                context,
                R.string.lp_send_feedback
            )
            FeedbackType.ERROR -> DataHelper.getDatabaseString(
                context,
                R.string.lp_report_problem
            )
            FeedbackType.IDEAS -> DataHelper.getDatabaseString(
                context,
                R.string.lp_tellUs_anyIdeas
            )
            //Preselect isn't used to display a toolbar item. Fall back to problem.
            FeedbackType.PRESELECT -> DataHelper.getDatabaseString(
                context,
                R.string.lp_report_problem
            )
        }
    }

    fun isTypeEnabled(feedbackType: FeedbackType) : Boolean {
        return enabledTypes.any {
            it == feedbackType
        }
    }

    /**
     * True while at least one real feedback type is enabled.
     */
    fun shouldShowInMenu() : Boolean {
        return enabledTypes.any {
            it != FeedbackType.PRESELECT
        }
    }


}
