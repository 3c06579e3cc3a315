/*
 * Names the three issue bundles the store can sell.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.enums

enum class IssueBundle { CYC, CYSE, BIB }
