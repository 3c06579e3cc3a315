// Stand-in for the imcreader renderer's RendererActivity, which no registry here serves. The
// renderer is not rebuilt: this screen shows which issue and page it was asked for and, when it
// closes, reports that page as the historic page. It is not the vendor's code.
package com.immediate.imcreader.renderer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class RendererActivity : Activity() {
    private var page = 0

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val issue = intent.getParcelableExtra<ParcelableIssue>("com.immediate.imcreader.ORM_ISSUE")
        page = intent.getIntExtra("com.immediate.imcreader.ISSUE_PAGE", 0)
        val text = "Issue ${issue?.issueId} (${issue?.issueFolderPath}), page $page"
        Log.i("Fabric.RendererActivity", text)
        setContentView(TextView(this).apply { this.text = text })
    }

    override fun onPause() {
        super.onPause()
        val intent = Intent("com.immediate.imcreader.HISTORIC_PAGE_MODIFIED")
        intent.putExtra("com.immediate.imcreader.HISTORIC_PAGE", page)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
