/*
 * Overrides nothing, so every lifecycle step runs AppCompatActivity's default behaviour.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities

import androidx.appcompat.app.AppCompatActivity

class ManageAccountActivity : AppCompatActivity()
