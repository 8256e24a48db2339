package com.usercentrics.sdk.services.iabtcf.cmpApi

/**
 * The loading state of the CMP, as reported by ping and getTCData.
 */
enum class CmpStatus(val value: String) {
    LOADING("loading"),
    LOADED("loaded"),
    ERROR("error")
}
