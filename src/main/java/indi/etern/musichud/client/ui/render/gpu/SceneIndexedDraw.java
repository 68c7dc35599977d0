/*
 * Pairs a draw description with the mesh it uses, both required.
 */
package indi.etern.musichud.client.ui.render.gpu;

import java.util.Objects;

/**
 * 使用索引网格执行一次 GPU 绘制。
 */
public record SceneIndexedDraw(SceneDraw draw, SceneMesh mesh) {
    public SceneIndexedDraw {
        Objects.requireNonNull(draw, "draw");
        Objects.requireNonNull(mesh, "mesh");
    }
}
