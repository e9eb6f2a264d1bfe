// Stand-in for the Facebook SDK's GameRequestContent (not the real SDK): a game request's message and title.
package com.facebook.share.model;

public final class GameRequestContent {
    private String message;
    private String title;

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setMessage(String message) {
            content.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            content.title = title;
            return this;
        }

        public GameRequestContent build() {
            return content;
        }
    }
}
