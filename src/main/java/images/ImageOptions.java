/*
 * Builds the Glide options that crop an avatar into a circle; callers apply them to their own
 * request.
 */
package images;

import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options shared by the places that show a user's avatar.
 */
public class ImageOptions {

    public static RequestOptions avatarOptions() {
        return RequestOptions.circleCropTransform();
    }
}
