/*
 * Kotlin extension helpers used elsewhere in the app: layout inflation into a parent, a
 * purchase-state check on a subscription through the billing library, Glide loading into a
 * PhotoView, and a one-call message dialog.
 */
package com.valbevia.solophoto

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.PurchaseState
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView

fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View {
    // Passing this as the parent lets the layout params resolve even when the view is not
    // attached.
    return LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
}

// True when the subscription's purchase state is Refunded.
fun BillingProcessor.isFreeTrial(id: String): Boolean {
    val transactionDetails = getSubscriptionTransactionDetails(id)
    // Safe calls make missing details yield null, which never equals Refunded, so the result is
    // false.
    val purchaseState = transactionDetails?.purchaseInfo?.purchaseData?.purchaseState
    return purchaseState == PurchaseState.Refunded
}

fun PhotoView.loadImage(path: String?) {
    Glide.with(context).load(path)
        .placeholder(R.drawable.empty_photo)
        .into(this)
}

fun AlertDialog.Builder.quickCreate(message: String, title: String? = null) {
    // The dialog is shown at once; Cancel has no listener, so it only closes the dialog.
    this.setTitle(title).setMessage(message)
    .setNegativeButton("Cancel", null).show()
}
