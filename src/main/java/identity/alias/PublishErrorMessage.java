/*
 * Supplies the fixed text logged with the error when identifying aliases ends in a Left.
 */
package identity.alias;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class PublishErrorMessage extends Lambda<String> implements Function0<String> {
    public static final PublishErrorMessage INSTANCE = new PublishErrorMessage();

    PublishErrorMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Error publishing alias";
    }
}
