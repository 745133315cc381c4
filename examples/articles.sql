-- Articles of the example; each connection to the jdbc:h2:mem: URL of index.properties runs this.
-- REV counts revisions: article 2 has been revised once.
CREATE TABLE ARTICLES (EU INT, REV INT, TITLE VARCHAR(200), BODY CLOB);
INSERT INTO ARTICLES VALUES (1, 1, 'Inverted indexes', '<article><p>An inverted index maps each term
to the documents <note>see <i>glossary</i> entry</note> that hold it.</p></article>');
INSERT INTO ARTICLES VALUES (2, 1, 'Stemming', '<article><p>Stemming reduces words
to their stems.</p></article>');
INSERT INTO ARTICLES VALUES (3, 1, 'Stop words', '<article><p>Stop words are left out
of most indexes.</p></article>');
INSERT INTO ARTICLES VALUES (2, 2, 'Stemming and lemmatization', '<article><p>Stemming cuts words
to their stems; lemmatization finds their dictionary forms.</p></article>');
