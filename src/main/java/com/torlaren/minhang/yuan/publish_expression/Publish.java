/*
 * Callbacks a host screen implements so the expression panel can toggle attachments, show the
 * keyboard, and insert text or expressions.
 */
package com.torlaren.minhang.yuan.publish_expression;

public interface Publish {
    public void showSubmitAttach(boolean show);

    public void showsoftinput();

    public void setText(CharSequence text, int id);

    public void setExpression(String expressionPath, int inputKey, int type);

}
