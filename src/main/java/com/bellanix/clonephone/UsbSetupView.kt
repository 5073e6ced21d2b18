/*
 * Builds the USB cable setup screen by appending text rows and full-width buttons to a
 * caller-supplied vertical layout. Each show method only adds children, so whatever the layout
 * already holds stays above the new rows. Every label is given in three languages and
 * CloneDesign.words picks the one shown.
 */
package com.bellanix.clonephone

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class UsbSetupView(private val body: LinearLayout) {
    private val context: Context = body.context

    fun showRoles(oldPhone: Runnable, newPhone: Runnable) {
        message(
            words(
                "کێبڵی داتا بە هەردوو مۆبایلەکە ببەستە.",
                "Connect both phones with a data cable.",
                "صِل الهاتفين بكابل بيانات.",
            ),
        )
        action(words("مۆبایلی کۆن · ناردن", "Old phone · Send", "الهاتف القديم · إرسال"), true, oldPhone)
        action(words("مۆبایلی نوێ · وەرگرتن", "New phone · Receive", "الهاتف الجديد · استقبال"), false, newPhone)
    }

    /**
     * With a null failure, the status reads as waiting and a USB permission hint follows.
     * Otherwise the failure text becomes the status and a primary retry button replaces the hint.
     * The change-role button is added in both cases. The returned status view lets the caller
     * update its text later.
     */
    fun showConnection(failure: String?, retry: Runnable, changeRole: Runnable): TextView {
        val status = message(
            failure ?: words(
                "چاوەڕێی پەیوەندیی کێبڵ…",
                "Waiting for cable connection…",
                "في انتظار اتصال الكابل…",
            ),
        )
        // Polite live region makes screen readers announce later text changes to the returned
        // status without interrupting.
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        if (failure == null) {
            message(
                words(
                    "ئەگەر داوای مۆڵەتی USB کرا، Allow هەڵبژێرە.",
                    "If Android asks for USB access, tap Allow.",
                    "إذا طلب Android إذن USB، اضغط سماح.",
                ),
            )
        } else {
            action(words("دووبارە هەوڵ بدە", "Try again", "حاول مجددًا"), true, retry)
        }
        action(words("گۆڕینی ڕۆڵ", "Change phone role", "تغيير دور الهاتف"), false, changeRole)
        return status
    }

    private fun message(value: String): TextView {
        val view = CloneDesign.text(context, value, 16, CloneDesign.INK, false)
        // Bottom padding rather than a margin keeps a 12dp gap below each text row.
        view.setPadding(0, 0, 0, CloneDesign.dp(context, 12))
        body.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return view
    }

    /**
     * Only the first button in each group passes primary as true, so it is styled differently from
     * the one below it.
     */
    private fun action(title: String, primary: Boolean, click: Runnable) {
        val button = Button(context).apply {
            text = title
            CloneDesign.button(this, primary)
            setOnClickListener { click.run() }
        }
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = CloneDesign.dp(context, 12)
        body.addView(button, params)
    }

    private fun words(ckb: String, en: String, ar: String): String = CloneDesign.words(ckb, en, ar)
}
