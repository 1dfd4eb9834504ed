/*
 * Tells KNIME how to build the multi Glide Grid reader node: a model, created with or without a
 * creation context, the GlideGridMultiReaderNodeDialog, and no views. Since getNrNodeViews reports
 * zero, createNodeView is not expected to be called and throws for any index.
 */
package com.draralin.knime.node.glidegridmultireader;

import org.knime.core.node.ContextAwareNodeFactory;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeView;

/**
 * {@inheritDoc}
 * 
 * @see NodeFactory
 * @see ContextAwareNodeFactory
 */
public class GlideGridMultiReaderNodeFactory extends
 ContextAwareNodeFactory <GlideGridMultiReaderNodeModel> {

  /**
   * {@inheritDoc}
   */
  @Override
  public GlideGridMultiReaderNodeModel createNodeModel() {
    return new GlideGridMultiReaderNodeModel();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GlideGridMultiReaderNodeModel
  createNodeModel(final NodeCreationContext context) {
    // KNIME uses this variant when it creates the node from a NodeCreationContext, and the context
    // is passed on to the model.
    return new GlideGridMultiReaderNodeModel(context);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getNrNodeViews() {
    // Zero views, which matches createNodeView throwing.
    return 0;
  }

  /**
   * {@inheritDoc}
   * 
   * @throws IllegalStateException () is always thrown
   */
  @Override
  public NodeView <GlideGridMultiReaderNodeModel> createNodeView(final int viewIndex,
      final GlideGridMultiReaderNodeModel nodeModel) {
    throw new IllegalStateException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasDialog() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeDialogPane createNodeDialogPane() {
    return new GlideGridMultiReaderNodeDialog();
  }

}
