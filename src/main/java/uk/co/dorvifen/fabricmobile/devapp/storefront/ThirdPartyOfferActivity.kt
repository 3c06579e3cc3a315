/*
 * An activity with no members; AppCompatActivity supplies all its behaviour.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import androidx.appcompat.app.AppCompatActivity

class ThirdPartyOfferActivity : AppCompatActivity()
