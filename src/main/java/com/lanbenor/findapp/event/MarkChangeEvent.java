/*
 * Holds one changed item plus an add flag. Each constructor fills exactly one of the article,
 * product or subject fields and leaves the other two null. A receiver can therefore tell the item
 * kind by checking which field is non-null.
 */
package com.lanbenor.findapp.event;

import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.bean.subject.LessSubjectInfo;

public class MarkChangeEvent {
    public ArticleInfo articleInfo;
    public ProductInfo productInfo;
    public LessSubjectInfo subjectInfo;
    public boolean bAddEvent;

    public MarkChangeEvent(ArticleInfo article, boolean isAdd) {
        articleInfo = article;
        bAddEvent = isAdd;
    }

    public MarkChangeEvent(ProductInfo product, boolean isAdd) {
        productInfo = product;
        bAddEvent = isAdd;
    }

    public MarkChangeEvent(LessSubjectInfo subject, boolean isAdd) {
        subjectInfo = subject;
        bAddEvent = isAdd;
    }
}
