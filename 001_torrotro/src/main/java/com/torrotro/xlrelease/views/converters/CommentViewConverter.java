package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.utils.MarkdownProcessor;
import com.torrotro.xlrelease.views.CommentView;

import org.springframework.stereotype.Component;

/**
 * Views of comments, with their Markdown text rendered as HTML.
 */
@Component
public class CommentViewConverter {

    public CommentView toFullView(Comment comment) {
        CommentView view = new CommentView();
        view.setId(comment.getId());
        view.setText(comment.getText());
        view.setRenderedText(MarkdownProcessor.process(comment.getText()).orElse(null));
        view.setAuthor(comment.getAuthor());
        view.setDate(comment.getDate());
        return view;
    }
}
