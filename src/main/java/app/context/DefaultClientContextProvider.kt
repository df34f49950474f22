/*
 * Serves as both recorder and reader. The setters store the latest page values in volatile fields,
 * and info() builds a ClientInfo from whatever they hold at call time, adding platform and user
 * agent from the injected providers. Each field read sees that field's latest write, but the four
 * fields are not updated together as one unit.
 */
package app.context

import android.net.Uri
import app.storage.UserAgentProvider
import com.permutive.android.event.api.model.ClientInfo
import context.ClientContext
import context.ClientContextRecorder

/**
 * Keeps the url, referrer, title and content id last recorded. The client info is built from
 * them; the content id is the id of the current view.
 */
class DefaultClientContextProvider(
    private val userAgentProvider: UserAgentProvider,
    private val deviceInfoProvider: DeviceInfoProvider
) : ClientContext, ClientContextRecorder {

    @Volatile
    private var url: Uri? = null

    @Volatile
    private var referrer: Uri? = null

    @Volatile
    private var title: String? = null

    @Volatile
    private var contentId: String? = null

    override fun setUrl(url: Uri?) {
        this.url = url
    }

    override fun setReferrer(referrer: Uri?) {
        this.referrer = referrer
    }

    override fun setTitle(title: String?) {
        this.title = title
    }

    override fun setContentId(contentId: String?) {
        this.contentId = contentId
    }

    /**
     * A null url or referrer stays null rather than becoming a string. The content id is not part
     * of ClientInfo; contextId() returns it on its own.
     */
    override fun info(): ClientInfo = ClientInfo(
        type = deviceInfoProvider.platform(),
        url = url?.toString(),
        referrer = referrer?.toString(),
        title = title,
        userAgent = userAgentProvider.userAgent()
    )

    override fun contextId(): String? = contentId
}
