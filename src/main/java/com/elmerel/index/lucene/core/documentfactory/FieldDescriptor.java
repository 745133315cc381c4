package com.elmerel.index.lucene.core.documentfactory;

/**
 * Describes how one Lucene field is built: its name, the stored, indexed and tokenized flags
 * passed to the Field constructor, and whether null content is accepted.
 */
public class FieldDescriptor 
{
    protected String   _name = null;
    protected boolean  _indexed = false;
    protected boolean  _stored = false;
    protected boolean  _tokenized = false;
    protected boolean  _nullable = true;

    /** 
     * <p>Constructor.</p>
     *
     * @param name - the name of the field in the Lucene Document.
     * @param indexed - <code>true</code> if the data is indexed (aka, searched), 
     * <code>false</code> otherwise.
     * @param stored - <code>true</code> if the data is stored (aka, rendered in the result set doc),
     * <code>false</code> otherwise.
     * @param tokenized - <code>true</code> if the data is tokenized, <code>false</code> otherwise.
     */
    public FieldDescriptor(String name, boolean indexed, boolean stored, boolean tokenized)
    {
        // Fields built with this constructor are nullable, so null content becomes an empty field
        // instead of an error.
        this(name, indexed, stored, tokenized, true);
    }

    /** 
     * <p>Constructor.</p>
     *
     * @param name - the name of the field in the Lucene Document.
     * @param indexed - <code>true</code> if the data is indexed (aka, searched), 
     * <code>false</code> otherwise.
     * @param stored - <code>true</code> if the data is stored (aka, rendered in the result set doc),
     * <code>false</code> otherwise.
     * @param tokenized - <code>true</code> if the data is tokenized, <code>false</code> otherwise.
     * @param nullable - <code>true</code> if this field is nullable, <code>false</code> if 
     * <code>null</code> value are not allowed.
     */
    public FieldDescriptor(String name, boolean indexed, boolean stored, boolean tokenized, 
                           boolean nullable)
    {
        _name      = name;
        _indexed   = indexed;
        _stored    = stored;
        _tokenized = tokenized;
        // There are no setters, so only subclasses can change these protected values after
        // construction.
        _nullable  = nullable;
    }

    /**
     * <p>Method determines if this field can be indexed within DocumentFactory.</p>
     *
     * @return <code>true</code> if the field is indexed, <code>false</code> otherwise.
     */
    public boolean isIndexed()
    {
        return _indexed;
    }

    /**
     * <p>Method determines if this field can be stored within DocumentFactory.</p>
     *
     * @return <code>true</code> if the field is stored, <code>false</code> otherwise.
     */
    public boolean isStored()
    {
        return _stored;
    }

    /**
     * <p>Method determines if this field can be tokenized within DocumentFactory.</p>
     *
     * @return <code>true</code> if the field is tokenized, <code>false</code> otherwise.
     */
    public boolean isTokenized()
    {
        return _tokenized;
    }

    /**
     * <p>Method determines if this field can be nullable within DocumentFactory.</p>
     *
     * @return <code>true</code> if the field is nullable, <code>false</code> otherwise.
     */
    public boolean isNullable()
    {
        return _nullable;
    }

    /**
     * Gets the name attribute of the FieldDescriptor object
     *
     * @return The name value
     */
    public String getName()
    {
        return _name;
    }

    /**
     * <p>Returns a String representation of this instance.</p>
     *
     * @return String representation of this instance.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // Gives, for a field named title, "<...FieldDescriptor: name=title; indexed=true;
        // stored=true; tokenized=false; nullable=true>" with the fully qualified class name.
        buffer.append("<").append(FieldDescriptor.class.getName()).append(": name=").append(getName());
        buffer.append("; indexed=").append(isIndexed());
        buffer.append("; stored=").append(isStored());
        buffer.append("; tokenized=").append(isTokenized());
        buffer.append("; nullable=").append(isNullable());
        buffer.append(">");
        return buffer.toString();
    }

    /**
     * <p>Equality method for an FieldDescriptor instance is evaluated using its name value.</p>
     *
     * @param o the Object to be compared against this instance.
     * @return <code>true</code> if <code>o</code> is an instance of FieldDescriptor and the name 
     * values are equivalent, <code>false</code> otherwise.
     */
    public boolean equals(Object o)
    {
        // Only the name is compared, so descriptors with different flags are equal when their
        // names match. A null or non-FieldDescriptor argument gives false.
        return (o instanceof FieldDescriptor && 
                ((FieldDescriptor)o).getName().equals(getName()));
    }

    /**
     * <p>Hash code of the name, so equal descriptors hash alike.</p>
     */
    public int hashCode()
    {
        return getName().hashCode();
    }
}
