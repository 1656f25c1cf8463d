/*
 * Holds the Compose state for the link conversion screen. Typed text or clipboard text ends up in
 * queryCommission. That method needs a session, resolves the link through RebateService in
 * viewModelScope, and fills the product fields and the rebate rate. checkClipboard only starts a
 * query when nothing is loading, the text matches a link pattern, and the text differs from the
 * last successful link.
 */
package com.vellanex.damishoppingassistant.ui.linkconversion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vellanex.damishoppingassistant.auth.UserAuthManager
import com.vellanex.damishoppingassistant.network.RebateService
import java.util.regex.Pattern
import kotlinx.coroutines.launch

class LinkConversionViewModel : ViewModel() {
    var linkText by mutableStateOf("")
    var showProductInfo by mutableStateOf(false)
    var isLoading by mutableStateOf(false)
    
    // 商品信息字段
    var productPlatform by mutableStateOf("")
    var productItemId by mutableStateOf("")
    var productName by mutableStateOf("")
    var productImageUrl by mutableStateOf("")
    var productPrice by mutableStateOf(0L)
    var estRebateAmount by mutableStateOf(0L)
    var shortUrl by mutableStateOf("")
    
    // 计算返利比例
    var rebateRate by mutableStateOf("")
    
    // 错误信息
    var errorMessage by mutableStateOf<String?>(null)
    
    // 用于记录上次处理的内容，避免重复处理
    private var lastProcessedContent = ""
    
    fun onLinkTextChange(newText: String) {
        linkText = newText
    }
    
    // 清除内容
    fun onClearLink() {
        linkText = ""
        showProductInfo = false
        errorMessage = null
    }
    
    // 查询佣金
    fun queryCommission() {
        // Blank input returns silently and leaves any shown product info and error unchanged.
        if (linkText.isBlank()) return
        
        // 检查用户登录状态
        val sessionId = UserAuthManager.getSessionId()
        // Without a session no request starts, so isLoading stays false.
        if (sessionId.isNullOrEmpty()) {
            errorMessage = "请先登录"
            return
        }
        
        isLoading = true
        // Earlier results and errors are hidden before the request, so stale data is not shown
        // while loading.
        showProductInfo = false
        errorMessage = null
        
        // 在 viewModelScope 中解析返利链接
        viewModelScope.launch {
            val response = RebateService.parseRebateLink(linkText, sessionId)
            // Loading is cleared before branching, so both the success and the failure paths end
            // the spinner.
            isLoading = false
            
            if (response.success) {
                // 填充商品信息
                productPlatform = response.platform ?: "JD"
                productItemId = response.itemId ?: ""
                productName = response.itemName ?: ""
                productImageUrl = response.itemImage ?: ""
                productPrice = response.price ?: 0L
                estRebateAmount = response.estRebate ?: 0L
                shortUrl = response.shortUrl ?: ""
                
                // 计算返利比例
                if (productPrice > 0) {
                    // The division is done in Double so it is not truncated. For example, price
                    // 10000 and rebate 350 give 3.5, shown as "3.5%".
                    val rate = (estRebateAmount.toDouble() / productPrice) * 100
                    rebateRate = "%.1f%%".format(rate)
                } else {
                    // A price of zero or less skips the division and shows "0%".
                    rebateRate = "0%"
                }
                
                showProductInfo = true
                // 记录已处理的内容
                lastProcessedContent = linkText
            } else {
                errorMessage = response.errorMessage ?: "查询返利失败"
                showProductInfo = false
            }
        }
    }
    
    // 检查剪贴板内容是否包含京东链接
    internal fun containsJDLink(text: String): Boolean {
        if (text.isBlank()) return false
        
        // 常见的京东链接模式
        val patterns = listOf(
            "https://u\\.jd\\.com/[a-zA-Z0-9]+", // 官方短链
            "https://3\\.cn/[a-zA-Z0-9\\-]+(?:\\?\\S*)?", // 3.cn短链
            "https://item\\.jd\\.com/[0-9]+\\.html", // 标准商品链接
            "https://item\\.m\\.jd\\.com/product/[0-9]+\\.html" // 移动商品链接
        )
        
        // find() matches a link anywhere inside longer text, such as a shared message. The
        // patterns are compiled again on every call.
        return patterns.any { pattern ->
            Pattern.compile(pattern).matcher(text).find()
        }
    }
    
    // 检查剪贴板并自动填入链接解析
    fun checkClipboard(clipboardText: String) {
        // 检查是否正在加载中，避免重复请求
        if (isLoading) return
        
        // 检查是否包含京东链接
        if (containsJDLink(clipboardText)) {
            // 避免重复处理相同内容
            if (clipboardText != lastProcessedContent) {
                // 自动填入链接并执行解析
                linkText = clipboardText
                // If this returns early for lack of login, lastProcessedContent is not updated, so
                // the same clipboard text is tried again on the next check.
                queryCommission()
            }
        }
    }
}
