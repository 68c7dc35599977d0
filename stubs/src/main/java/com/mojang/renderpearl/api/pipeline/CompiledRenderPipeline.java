// Stand-in for renderpearl's compiled pipeline: the pipeline a pass is set to.
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline(RenderPipeline info) {
    public boolean isValid() {
        return true;
    }
}
