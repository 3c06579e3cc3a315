/*
 * An activity that inherits all its behaviour from AppCompatActivity, overriding nothing.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside

import androidx.appcompat.app.AppCompatActivity

class SeeInsideActivity : AppCompatActivity()
