/*
 * Runs coroutine work for subclasses and reports its progress through one shared state stream.
 * launch posts LoadState, runs the block in viewModelScope, then posts SuccessState, or on an
 * Exception the event picked by convertException. emit runs a block inside a liveData builder and
 * posts to the stream only on failure. convertException maps network, HTTP and parsing failures to
 * NetErrorState or ErrorState, and convertStatusCode refines the HTTP text.
 */
package com.jalrovo.core.viewmodel

import android.net.ParseException
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataScope
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParseException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException
import retrofit2.HttpException

open class BaseViewModel : ViewModel() {

    /**
     * Both launch and emit write this with value, which must happen on the main thread;
     * viewModelScope and the liveData builder both dispatch there by default.
     */
    val mStateLiveData = MutableLiveData<StateEvent>()

    /**
     * 全部加载
     */
    fun launch(block: suspend CoroutineScope.() -> Unit) {
        viewModelScope.launch {
            try {
                mStateLiveData.value = LoadState
                block.invoke(this)
                mStateLiveData.value = SuccessState
            } catch (e: Exception) {
                e.printStackTrace()
                mStateLiveData.value = convertException(e)
            }
        }
    }

    /**
     * 单独加载
     */
    fun <T> emit(block: suspend LiveDataScope<T>.() -> T): LiveData<T> {
        return liveData {
            try {
                // On success only the returned LiveData gets the value; mStateLiveData is left
                // untouched, and on failure the returned LiveData receives nothing.
                emit(block.invoke(this))
            } catch (e: CancellationException) {
                // Rethrown so the liveData builder can cancel normally instead of reporting
                // cancellation as an error state.
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                mStateLiveData.value = convertException(e)
            }
        }
    }

    internal fun convertException(e: Exception): StateEvent {
        return when (e) {
            is UnknownHostException -> NetErrorState(message = "网络不可用")
            is SocketTimeoutException -> NetErrorState(message = "请求网络超时")
            is HttpException -> {
                // For example, a 404 response becomes ErrorState(404, the 404 text from
                // convertStatusCode).
                ErrorState(e.code(), convertStatusCode(e))
            }
            is JsonParseException
            , is ParseException
            , is JSONException -> {
                ErrorState(message = "数据解析错误")
            }
            else -> {
                // Any other exception yields code -1 and an empty message.
                ErrorState()
            }
        }
    }

    /**
     * 针对http错误，区分错误信息
     */
    private fun convertStatusCode(e: HttpException): String {
        // Codes without a branch fall back to the response's own HTTP status message.
        return when (e.code()) {
            500 -> {
                "服务器发生错误"
            }
            404 -> {
                "请求地址不存在"
            }
            403 -> {
                "请求被服务器拒绝"
            }
            307 -> {
                "请求被重定向到其他页面"
            }
            401 -> {
                "请求未授权"
            }
            else -> e.message()
        }
    }
}
