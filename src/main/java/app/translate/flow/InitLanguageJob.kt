/*
 * Runs the activity's loadNodesInBackground as the language initialisation step.
 */
package app.translate.flow

import com.cylerex.inner.media.projection.ui.MultiTranslateActivity

suspend fun MultiTranslateActivity.initLanguage() = loadNodesInBackground()
