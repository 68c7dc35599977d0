// Stand-in for renderpearl's render pipeline description: keeps what its builder was given.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology topology;
    private final boolean cull;
    private final ColorTargetState colorTargetState;
    private final List<BindGroupLayout> bindGroupLayouts;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.vertexFormat = b.vertexFormat;
        this.topology = b.topology;
        this.cull = b.cull;
        this.colorTargetState = b.colorTargetState;
        this.bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return topology;
    }

    public boolean isCull() {
        return cull;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    /** Every uniform and sampler name the bind group layouts declare. */
    public List<String> getBindNames() {
        List<String> names = new ArrayList<>();
        for (BindGroupLayout layout : bindGroupLayouts) names.addAll(layout.entries().keySet());
        return names;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private boolean cull = true;
        private ColorTargetState colorTargetState;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        // The stand-in keeps no depth state; nothing is rasterised.
        public Builder withDepthStencilState(Optional<?> state) {
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("pipeline without location");
            return new RenderPipeline(this);
        }
    }
}
