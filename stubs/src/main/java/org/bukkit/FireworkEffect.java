// Stand-in for Bukkit's FireworkEffect and its builder.
package org.bukkit;

public final class FireworkEffect {
    private final Type type;
    private final Color color;

    private FireworkEffect(Type type, Color color) {
        this.type = type;
        this.color = color;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public Color getColor() {
        return color;
    }

    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private Color color;

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder withColor(Color color) {
            this.color = color;
            return this;
        }

        /**
         * The flag is ignored here, unlike Bukkit, which keeps flicker and trail on the built
         * effect.
         */
        public Builder flicker(boolean flicker) {
            return this;
        }

        public Builder trail(boolean trail) {
            return this;
        }

        /**
         * This builds even with no color set, where Bukkit throws.
         */
        public FireworkEffect build() {
            return new FireworkEffect(type, color);
        }
    }
}
